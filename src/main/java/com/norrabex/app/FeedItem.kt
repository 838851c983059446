package com.norrabex.app

/**
 * A post from /feed with the token it launched.
 */
data class FeedItem(
    val postId: String,
    val authorName: String,
    val authorUsername: String,
    val authorAvatar: String?,
    val content: String,
    val mediaUrl: String?,
    val videoUrl: String?,
    val videoCoverUrl: String?,
    val sourceUrl: String?,
    val mintAddress: String,
    val tokenName: String,
    val tokenSymbol: String,
    val imageUri: String?,
    val price: Double?,
    val marketCap: Double,
    val volume24h: Double,
    val holderCount: Double,
)
