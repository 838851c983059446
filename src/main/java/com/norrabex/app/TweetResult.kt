package com.norrabex.app

/** A post found by search. */
data class TweetResult(
    val tweetId: String,
    val content: String,
    val hasToken: Boolean,
)
