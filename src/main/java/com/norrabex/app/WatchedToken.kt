package com.norrabex.app

/**
 * A starred token as WatchlistStore keeps it; price and change are snapshots from star time.
 */
data class WatchedToken(
    val mint: String,
    val symbol: String,
    val name: String,
    val priceUsd: Double?,
    val change24hPct: Double?,
    val starredAtMs: Long,
)
