/*
 * Holds the dev board's rows with its window, staleness and cache-age fields.
 */
package com.norrabex.app

data class DevBoardResponse(
    val devs: List<DevBoardDev>,
    val windowHours: Int,
    val stale: Boolean,
    val cacheAgeSeconds: Int,
)
