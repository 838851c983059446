/*
 * Keeps a token-open callback and a session cache, and Content passes both unchanged to
 * LaunchFeedScreen.
 */
package com.norrabex.app

import androidx.compose.runtime.Composable

class LaunchTabScreen(
  private val onOpenToken: (TokenDetail, DevExtrasData?) -> Unit,
  private val cache: NorraBexSessionCache,
) {
  @Composable
  fun Content() {
    LaunchFeedScreen(onOpenToken = onOpenToken, cache = cache)
  }
}
