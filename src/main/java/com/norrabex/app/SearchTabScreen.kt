/*
 * Keeps a token-open callback and a session cache, and Content passes both unchanged to
 * SearchScreen.
 */
package com.norrabex.app

import androidx.compose.runtime.Composable

class SearchTabScreen(
  private val onOpenToken: (TokenDetail, DevExtrasData?) -> Unit,
  private val cache: NorraBexSessionCache,
) {
  @Composable
  fun Content() {
    SearchScreen(onOpenToken = onOpenToken, cache = cache)
  }
}
