package com.norrabex.app

/** Result of asking for a creator-fee claim: a transaction on success, else an error. */
data class ClaimFeeResponse(
    val success: Boolean,
    val transaction: String?,
    val error: String?,
)
