/*
 * Holds one dev's summary and token rows with window, staleness and cache-age fields.
 */
package com.norrabex.app

data class DevDetailResponse(
    val dev: DevSummary,
    val tokens: List<DevTokenRow>,
    val windowHours: Int,
    val stale: Boolean,
    val cacheAgeSeconds: Int,
)
