package com.norrabex.app

/** Result of preparing a swap transaction. */
data class SwapPreparation(
    val transaction: String,
    val expectedOutput: Double?,
)
