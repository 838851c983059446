/*
 * Carries a dev address with its lifetime mint and migration counts.
 */
package com.norrabex.app

data class DevDetailSeed(
    val devAddress: String,
    val lifetimeMints: Int,
    val lifetimeMigrations: Int
)
