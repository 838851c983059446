package com.norrabex.app

/** Result of fetching a swap quote. */
data class SwapQuote(
    val outputAmount: String,
    val priceImpact: String?
)
