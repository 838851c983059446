/*
 * Describes one token by mint and symbol; every numeric field may be null.
 */
package com.norrabex.app

data class DevTokenRow(
    val mint: String,
    val symbol: String,
    val usdPrice: Double?,
    val change24hPct: Double?,
    val ageMinutes: Int?,
    val holderCount: Int?,
    val liquidity: Double?,
)
