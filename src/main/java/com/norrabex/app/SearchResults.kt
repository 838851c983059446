/*
 * Holds a token list and a tweet list together as one value.
 */
package com.norrabex.app

data class SearchResults(
    val tokens: List<TokenBasic>,
    val tweets: List<TweetResult>,
)
