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
  override fun invoke(scope: LazyItemScope, index: Int) {
    val item = items[index]
    // Reading the revision here ties this item to the shared counter, so bumping it recomposes
    // every item that read it.
    val revision = starsRevision.intValue
    // Remembered without keys, so the callback is built once per item slot and keeps the first
    // counter instance it saw.
    val onStar = remember { StarsRevisionIncrement(starsRevision) }
    DsLaunchCard(
      row = item,
      onOpenToken = onOpenToken,
      starsRevision = revision,
      onStarChanged = onStar,
    )
  }
}
