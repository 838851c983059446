package com.norrabex.app

/** One recent trade of a token; time is already formatted for display. */
data class Trade(
    val type: String,
    val amount: Double,
    val price: Double,
    val time: String,
)
