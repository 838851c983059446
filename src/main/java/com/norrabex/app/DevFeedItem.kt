package com.norrabex.app

/* One token in the feed merged with its dev-flow metrics. */
data class DevFeedItem(
    /* Token mint address. */
    val mint: String,
    /* Ticker symbol shown to the user. */
    val symbol: String,
    /* Full token name. */
    val name: String,
    /* Logo URL, or null when none. */
    val icon: String?,
    /* USD price as a number, or null when unpriced. */
    val usdPrice: Double?,
    /* 24-hour percentage change, or null when unknown. */
    val change24hPct: Double?,
    /* Market cap in USD, or null when unknown. */
    val mcap: Double?,
    /* Liquidity in USD, or null when unknown. */
    val liquidity: Double?,
    /* Number of holders, or null when unknown. */
    val holderCount: Int?,
    /* Token age in minutes since creation. */
    val ageMinutes: Int,
    /* Launchpad the token lists on, or null when unknown. */
    val launchpad: String?,
    /* Organic-score label, or null when unscored. */
    val organicScoreLabel: String?,
    /* Developer wallet address. */
    val devAddress: String,
    /* How many tokens this dev has launched. */
    val devMints: Int,
    /* How many of this dev's tokens reached migration. */
    val devMigrations: Int,
    /* Percent of supply the dev holds, or null when unknown. */
    val devHoldPercent: Double?,
    /* True when the mint authority is renounced, or null when unknown. */
    val mintAuthorityDisabled: Boolean?,
    /* True when the freeze authority is disabled, or null when unknown. */
    val freezeAuthorityDisabled: Boolean?,
    /* Combined percent of supply held by the top holders, or null when unknown. */
    val topHoldersPercent: Double?,
    /* Net buyers over 5 minutes. */
    val netBuyers5m: Int,
    /* 5-minute buy count. */
    val buys5m: Int,
    /* 5-minute sell count. */
    val sells5m: Int
)
