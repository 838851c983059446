package com.norrabex.app

/**
 * What the token detail opens with: the token and, when it came from a post, the post's text and
 * author (null when it did not). Unknown numbers are 0, an unknown price is null.
 */
data class TokenDetail(
    val mintAddress: String,
    val content: String,
    val tokenName: String,
    val tokenSymbol: String,
    val imageUri: String?,
    val authorName: String? = null,
    val authorUsername: String? = null,
    val authorAvatar: String? = null,
    val mediaUrl: String? = null,
    val videoUrl: String? = null,
    val sourceUrl: String? = null,
    val price: Double?,
    val marketCap: Double,
    val volume24h: Double,
    val holderCount: Double,
)
