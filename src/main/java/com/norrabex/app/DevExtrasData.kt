package com.norrabex.app

/* A dev-intelligence record for one token, held in memory in [DevExtrasHub]. */
data class DevExtrasData(
    /* Mint this record describes. */
    val mint: String,
    /* Developer wallet address. */
    val devAddress: String,
    /* How many tokens this dev has launched. */
    val devMints: Int,
    /* How many of this dev's tokens reached migration. */
    val devMigrations: Int,
    /* Percent of supply the dev still holds, or null when unknown. */
    val devHoldPercent: Double?,
    /* True when the mint authority has been renounced, or null when unknown. */
    val mintAuthorityDisabled: Boolean?,
    /* True when the freeze authority is disabled, or null when unknown. */
    val freezeAuthorityDisabled: Boolean?
)
