/*
 * Holds a feed's items, its hour window, and the cache's staleness and age.
 */
package com.norrabex.app

data class DevFeedResponse(val items: List<DevFeedItem>, val windowHours: Int, val stale: Boolean, val cacheAgeSeconds: Int)
