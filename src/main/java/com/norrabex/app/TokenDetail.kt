package com.norrabex.app

/**
 * What the token detail opens with: the token and, when it came from a post, the post's text and
 * author. Unknown numbers are 0, an unknown price is null.
 */
data class TokenDetail(
    val mintAddress: String,
    val content: String,
    val tokenName: String,
    val tokenSymbol: String,
    val imageUri: String?,
    val authorName: String?,
    val authorUsername: String?,
    val authorAvatar: String?,
    val mediaUrl: String?,
    val videoUrl: String?,
    val sourceUrl: String?,
    val price: Double?,
    val marketCap: Double,
    val volume24h: Double,
    val holderCount: Double,
)
