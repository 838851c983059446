package com.norrabex.app

/** A creator's pools and their summed fees, as text. */
data class CreatorPoolsResponse(
    val pools: List<CreatorPool>,
    val totalFees: String,
)
