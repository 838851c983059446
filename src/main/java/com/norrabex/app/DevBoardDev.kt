package com.norrabex.app

/**
 * One deployer on the board: lifetime counts, tokens seen in the window (newest first) and seen
 * times.
 */
data class DevBoardDev(
    val devAddress: String,
    val lifetimeMints: Int,
    val lifetimeMigrations: Int,
    val tokensSeen24h: Int,
    val tokens: List<DevTokenRow>,
    val firstSeenAt: String?,
    val lastSeenAt: String?,
)
