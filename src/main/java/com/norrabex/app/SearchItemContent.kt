/*
 * Draws one search result card for each lazy-list index: it pairs the token with any feed row
 * stored under its mint address and gives the card a star callback that increments a shared
 * revision counter.
 */
package com.norrabex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class SearchItemContent(
  private val items: List<TokenBasic>,
  private val onOpenToken: (TokenDetail, DevExtrasData?) -> Unit,
  private val feedRows: MutableState<Map<String, DevFeedItem>>,
  private val starsRevision: MutableIntState,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    val basic = items[index]
    // Null when no feed row is stored under that mint address.
    val row = feedRows.value[basic.mintAddress]
    // Reading the counter during composition makes this row recompose on each star change.
    val revision = starsRevision.intValue
    val onStar = remember { StarsRevisionIncrement(starsRevision) }
    DsSearchResultCard(
      token = basic,
      feedRow = row,
      starsRevision = revision,
      onStarChanged = onStar,
      onOpenToken = onOpenToken,
    )
  }
}
