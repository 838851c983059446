package com.norrabex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

class LaunchFeedItemContent(
  private val items: List<DevFeedItem>,
  private val onOpenToken: (TokenDetail, DevExtrasData?) -> Unit,
  private val starsRevision: MutableIntState,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(p1: LazyItemScope, p2: Int): Unit {
    val item = items[p2]
    val openToken = onOpenToken
    // Reading the revision here ties this item to the shared counter, so bumping it recomposes
    // every item that read it.
    val revision = starsRevision.intValue
    // Remembered without keys, so the lambda is built once per item slot and keeps the first
    // counter instance it saw.
    val onStar = remember {
      val r = starsRevision
      val bump: () -> Unit = {
        r.intValue = r.intValue + 1
      }
      bump
    }
    DsLaunchCard(
      row = item,
      onOpenToken = openToken,
      starsRevision = revision,
      onStarChanged = onStar,
    )
  }
}
