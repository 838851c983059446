package com.norrabex.app

/** A token's basic facts: mint, name, symbol, logo, market cap and 24h volume. */
data class TokenBasic(
    val mintAddress: String,
    val name: String,
    val symbol: String,
    val imageUri: String?,
    val marketCap: Double,
    val volume24h: Double,
)
