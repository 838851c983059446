package com.norrabex.app

/** One pool a creator owns, with its unclaimed quote fee as text. */
data class CreatorPool(
    val poolAddress: String,
    val baseMint: String,
    val tokenName: String?,
    val tokenSymbol: String?,
    val creatorQuoteFee: String,
)
