/*
 * Keeps the latest feed and board lists in mutable fields, each with its own stale flag and cache
 * age, plus search rows keyed by string.
 */
package com.norrabex.app

class NorraBexSessionCache {
    var feedItems: List<DevFeedItem> = emptyList()
    /**
     * Starts as fresh with zero age until a feed is stored.
     */
    var feedStale = false
    var feedCacheAgeSeconds = 0
    var boardDevs: List<DevBoardDev> = emptyList()
    var boardStale = false
    var boardCacheAgeSeconds = 0
    var searchFeedRows: Map<String, DevFeedItem> = emptyMap()
}
