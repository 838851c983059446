package com.norrabex.app

/** Author and text of a post read from its URL. */
data class TweetPreview(
    val authorName: String,
    val authorUsername: String,
    val content: String,
)
