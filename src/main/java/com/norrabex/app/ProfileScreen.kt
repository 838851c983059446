/*
 * Builds the Me tab as a lazy list that switches on whether the wallet is connected. While
 * disconnected it shows a connect route, a progress bar and an error note; once connected it shows
 * a card with the address, account label and SOL balance. The screen does not change the wallet
 * state itself: connect and disconnect run on the composition's coroutine scope and send each new
 * WalletState out through onWalletChanged. It keeps only the balance fetched for the current
 * public key and a count of starred tokens. Entry rows below open the watchlist and about screens.
 */
package com.norrabex.app

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The Me tab. Holds wallet connect + Watchlist and other profile content.
 */
@Composable
fun MeScreen(
    wallet: WalletState,
    walletController: WalletController,
    onWalletChanged: (WalletState) -> Unit,
    onOpenWatchlist: () -> Unit,
    onOpenAbout: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This count is not observed. It is read when the state is first created and again only when
    // the Watchlist row is tapped, so stars changed elsewhere show up after that tap.
    var starredCount by remember { mutableIntStateOf(WatchlistStore.starredTokens(context).size) }

    // Live SOL balance of the connected wallet. Re-fetches when the connected wallet changes;
    // null until loaded (or when it isn't available), and not shown while disconnected.
    var solBalance by remember { mutableStateOf<Double?>(null) }
    // Set only after a fetch fails. Together with a null balance it lets the card tell loading
    // (null, false) apart from failure (null, true).
    var balanceUnavailable by remember { mutableStateOf(false) }
    // The effect is keyed on the public key only, so changes to connecting or error alone do not
    // restart it.
    LaunchedEffect(wallet.publicKey) {
        // Clearing both flags on disconnect makes a later connection start from the loading state,
        // not from the previous wallet's numbers.
        if (!wallet.connected) {
            solBalance = null
            balanceUnavailable = false
            return@LaunchedEffect
        }
        // Only the failure flag is reset here. solBalance keeps its previous value until the new
        // call returns or fails.
        balanceUnavailable = false
        try {
            solBalance = ApiClient.getWalletBalance(wallet.publicKey, "").sol
        } catch (e: CancellationException) {
            // A newer run for another address took over; it owns the balance flags.
            throw e
        } catch (e: Throwable) {
            // Any other error clears the balance and raises the flag, so the card shows the
            // unavailable note instead of a stale number.
            solBalance = null
            balanceUnavailable = true
        }
    }

    // A copy with connecting set is sent first, which shows the progress bar and hides any old
    // error. The controller's result then replaces the whole state. A thrown error becomes a fresh
    // WalletState holding only its message, or the fallback text when the message is null.
    fun connect() = scope.launch {
        onWalletChanged(wallet.copy(connecting = true, error = null))
        onWalletChanged(runCatching { walletController.connect() }.getOrElse {
            WalletState(error = it.message ?: "Wallet connection failed")
        })
    }
    // The full public key is copied, not the shortened form shown on the card.
    fun copyAddress() {
        dsCopyToClipboard(context, "wallet address", wallet.publicKey)
        Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
    }
    // The controller's returned state is passed on unchanged.
    fun disconnect() = scope.launch { onWalletChanged(walletController.disconnect()) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        if (!wallet.connected) {
            item { WalletConnectRoute(wallet, onConnect = { connect() }).Content() }
            item {
                Text(
                    "Connect a wallet to see its address and SOL balance here.",
                    color = DsTextSecondary,
                    fontSize = 12.sp,
                )
            }
            if (wallet.connecting) {
                item { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
            }
            // The error is hidden while a new attempt is in progress. Messages containing "cancel"
            // in any letter case, such as "User cancelled", are also never shown.
            val walletError = wallet.error?.takeUnless { wallet.connecting }
            if (walletError != null && !walletError.contains("cancel", ignoreCase = true)) {
                item { DsWalletStateNote(walletError) }
            }
        } else {
            item {
                DsSignedInWalletCard(
                    wallet = wallet,
                    solBalance = solBalance,
                    balanceUnavailable = balanceUnavailable,
                    onCopy = ::copyAddress,
                    onDisconnect = ::disconnect,
                )
            }
        }

        // Tapping re-reads the starred count before navigating. The label reads the hint text for
        // 0, "1 star" for 1 and "3 stars" for 3.
        item {
            DsMeEntryRow(
                label = "Watchlist",
                value = if (starredCount == 0) "Star tokens to re-check them here"
                else "$starredCount ${if (starredCount == 1) "star" else "stars"}",
                onClick = {
                    starredCount = WatchlistStore.starredTokens(context).size
                    onOpenWatchlist()
                },
            )
        }
        item { DsMeEntryRow(label = "About & Methodology", value = "What the data is", onClick = onOpenAbout) }
        item { Spacer(Modifier.height(24.dp)) }
    }
}

/**
 * Shows a connected wallet: the shortened monospace address with a copy button, an optional
 * account label, the balance and a disconnect button. The label is shown only if it is non-null
 * and not blank.
 */
@Composable
private fun DsSignedInWalletCard(
    wallet: WalletState,
    solBalance: Double?,
    balanceUnavailable: Boolean,
    onCopy: () -> Unit,
    onDisconnect: () -> Unit,
) {
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = DsSurface),
        elevation = CardDefaults.cardElevation(0.dp),
        border = BorderStroke(1.dp, DsBorder),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text("Wallet", color = DsTextSecondary, fontSize = 11.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    shortAddressMiddle(wallet.publicKey),
                    modifier = Modifier.weight(1f),
                    color = DsTextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                )
                IconButton(onClick = onCopy) {
                    Icon(Icons.Default.ContentCopy, "Copy address", tint = DsTextSecondary)
                }
            }
            wallet.accountLabel?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = DsTextSecondary, fontSize = 14.sp)
            }
            // The balance is rounded to four decimals, so 1.23456 renders as "1.2346 SOL".
            // String.format uses the default locale, so the separator may be a comma.
            solBalance?.let {
                Text(
                    "SOL balance: ${"%.4f".format(it)} SOL",
                    color = DsTextPrimary,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            // A null balance without the failure flag means a fetch is still running, and in that
            // case neither line is shown.
            if (solBalance == null && balanceUnavailable) {
                Text(
                    "Balance unavailable",
                    color = DsTextSecondary,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = onDisconnect, shape = RoundedCornerShape(12.dp)) {
                Text("Disconnect")
            }
        }
    }
}

/**
 * A tappable card row. The bold label takes the remaining width, followed by the secondary value
 * text and an arrow. The arrow has no content description, so screen readers announce only the two
 * texts.
 */
@Composable
private fun DsMeEntryRow(label: String, value: String, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = DsSurface),
        elevation = CardDefaults.cardElevation(0.dp, 0.dp),
        border = BorderStroke(1.dp, DsBorder),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, modifier = Modifier.weight(1f), color = DsTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(value, color = DsTextSecondary, fontSize = 12.sp)
            Spacer(Modifier.width(4.dp))
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = DsTextSecondary)
        }
    }
}
