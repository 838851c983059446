/*
 * Keeps wallet state, its controller and three callbacks, and Content passes all five unchanged to
 * MeScreen, so the wallet shown is the one captured when this object was built.
 */
package com.norrabex.app

import androidx.compose.runtime.Composable

class MeTabScreen(
  private val wallet: WalletState,
  private val walletController: WalletController,
  private val onWalletChanged: (WalletState) -> Unit,
  private val onOpenWatchlist: () -> Unit,
  private val onOpenAbout: () -> Unit,
) {
  @Composable
  fun Content() {
    MeScreen(
      wallet = wallet,
      walletController = walletController,
      onWalletChanged = onWalletChanged,
      onOpenWatchlist = onOpenWatchlist,
      onOpenAbout = onOpenAbout,
    )
  }
}
