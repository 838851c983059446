/*
 * Records one dev address's lifetime mints and migrations, plus optional first and last sightings.
 */
package com.norrabex.app

data class DevSummary(
    val devAddress: String,
    val lifetimeMints: Int,
    val lifetimeMigrations: Int,
    val firstSeenAt: String?,
    val lastSeenAt: String?,
)
