/*
 * Shows one token's detail and runs its buy and sell flow. TokenDetailRoute only carries the
 * wallet, the controller, the seed token and the callbacks to TokenDetailBody, where all screen
 * state lives in remembered Compose state. On open it loads recent trades for the mint and, if the
 * wallet is connected, its balance. A trade goes from amount to getQuote, which fills quote, then
 * to confirm, which prepares the transaction through ApiClient, has the WalletController sign and
 * send it, clears the quote and refreshes the balance. Changing the side or the amount clears the
 * quote, and busy disables every input while a request runs.
 */
package com.norrabex.app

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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DecimalFormat
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * Token detail: the token it was opened with, its dev record from DevExtrasHub, recent trades and,
 * with a connected wallet, buy and sell through a quote and the wallet's signature.
 */
class TokenDetailRoute(
    private val wallet: WalletState,
    private val walletController: WalletController,
    private val seed: TokenDetail,
    private val onBack: () -> Unit,
    private val onSessionExpired: (WalletState) -> Unit,
) {
    /**
     * The route keeps no state itself; everything lives in TokenDetailBody's remember calls, so it
     * lasts only while Content stays in composition.
     */
    @Composable
    fun Content() {
        TokenDetailBody(wallet, walletController, seed, onBack, onSessionExpired)
    }
}

/**
 * Shown as a red note when the amount does not parse to a positive finite number.
 */
private const val AMOUNT_HINT = "Enter an amount greater than 0"

// A blank, non-numeric, non-finite, zero or negative amount gives null.
private fun parseTradeAmount(text: String): Double? =
    text.trim().toDoubleOrNull()?.takeIf { it.isFinite() && it > 0.0 }

// Up to four decimals with grouping, e.g. 1234.0 -> "1,234" and 0.5 -> "0.5".
private fun formatTradeAmount(value: Double): String = DecimalFormat("#,##0.####").format(value)

@Composable
private fun TokenDetailBody(
    wallet: WalletState,
    walletController: WalletController,
    seed: TokenDetail,
    onBack: () -> Unit,
    onSessionExpired: (WalletState) -> Unit,
) {
    // This scope is tied to the composition, so trade coroutines are cancelled when the screen
    // leaves. The catches below rethrow CancellationException so a cancel is not shown as a failed
    // trade.
    val scope = rememberCoroutineScope()
    // A null list means not loaded yet; tradesFailed is checked before it, so a failure shows even
    // while the list is null.
    var trades by remember { mutableStateOf<List<Trade>?>(null) }
    var tradesFailed by remember { mutableStateOf(false) }
    // A null balance with balanceFailed false shows no balance line, both while loading and when
    // the wallet is disconnected.
    var balance by remember { mutableStateOf<WalletBalance?>(null) }
    var balanceFailed by remember { mutableStateOf(false) }
    // Holds "buy" or "sell" and is passed as is to getSwapQuote. confirm sends any value other
    // than "buy" to prepareSell.
    var side by remember { mutableStateOf("buy") }
    var amountText by remember { mutableStateOf("") }
    // A non-null quote makes the Confirm button appear; the quote is cleared whenever the side or
    // amount changes, and after a send.
    var quote by remember { mutableStateOf<SwapQuote?>(null) }
    var note by remember { mutableStateOf<String?>(null) }
    // Picks risk red for the single note line when the note is an error.
    var noteIsError by remember { mutableStateOf(false) }
    // True from the start of a trade step until its finally block. It disables the side buttons,
    // the amount field and both action buttons, so a second request cannot start while one runs.
    var busy by remember { mutableStateOf(false) }
    // The hub's record belongs to the token opened last; it is shown only when it describes this one.
    val dev = DevExtrasHub.record?.takeIf { it.mint == seed.mintAddress }

    // With no wallet it clears the balance and the error flag. Otherwise it resets balanceFailed
    // first, so a later success hides "Balance unavailable". A failed fetch leaves the previous
    // balance in place, and since the UI checks the balance first, the old numbers keep showing.
    suspend fun refreshBalance() {
        if (!wallet.connected) {
            balance = null
            balanceFailed = false
            return
        }
        balanceFailed = false
        try {
            balance = ApiClient.getWalletBalance(wallet.publicKey, seed.mintAddress)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            balanceFailed = true
        }
    }

    // Keyed on the mint, so it runs again only when the mint changes. It asks for a count of 10.
    // trades is not reset, so an earlier list stays on screen until the new one arrives.
    LaunchedEffect(seed.mintAddress) {
        tradesFailed = false
        try {
            trades = ApiClient.getRecentTrades(seed.mintAddress, 10)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            tradesFailed = true
        }
    }
    // Keyed on the public key, so connecting or switching wallets reloads the balance; a change to
    // connected alone, with the same key, does not.
    LaunchedEffect(wallet.publicKey) { refreshBalance() }

    fun showNote(text: String, isError: Boolean) {
        note = text
        noteIsError = isError
    }

    // Runs one trade step with the entered amount, or asks for an amount; a failure shows its
    // message, and an expired wallet session goes back through onSessionExpired.
    fun trade(fallback: String, step: suspend (Double) -> Unit) {
        // showNote returns Unit, so the elvis returns from trade before busy is set; "", "0", "-1"
        // and "abc" all show the hint.
        val amount = parseTradeAmount(amountText) ?: return showNote(AMOUNT_HINT, true)
        // busy is set before the launch and cleared in finally, so it drops back after success,
        // failure or cancellation alike.
        busy = true
        // Clears the last result so an old message does not remain under a new attempt.
        note = null
        scope.launch {
            try {
                step(amount)
            } catch (e: CancellationException) {
                throw e
            } catch (e: WalletSessionExpiredException) {
                // No note is shown here; the caller gets a new WalletState built only from the
                // exception's message.
                onSessionExpired(WalletState(error = e.message))
            } catch (e: Exception) {
                // Uses the exception's message when it has one, and the fallback text of the step
                // otherwise.
                showNote(e.message ?: fallback, true)
            } finally {
                busy = false
            }
        }
    }

    // Stores the quote for the current side and parsed amount; that quote is what brings up the
    // Confirm button.
    fun getQuote() = trade("Couldn't get a quote") { amount ->
        quote = ApiClient.getSwapQuote(seed.mintAddress, side, amount)
    }

    // Reads amountText again at tap time. Since any edit clears the quote, this is the amount that
    // was quoted. A buy sends the amount in SOL and a sell sends it in the token, matching the
    // field's unit label.
    fun confirm() = trade("Transaction failed") { amount ->
        val prep = if (side == "buy") {
            ApiClient.prepareBuy(wallet.publicKey, amount, seed.mintAddress)
        } else {
            ApiClient.prepareSell(wallet.publicKey, amount, seed.mintAddress)
        }
        // If signing or sending throws, the lines below are skipped, so the quote stays and
        // Confirm can be tapped again.
        val signature = walletController.signAndSend(prep.transaction)
        // The quote is spent, so Confirm goes away until a new quote is fetched.
        quote = null
        // On success the signature returned by the wallet controller is shown as a normal,
        // non-error note.
        showNote("Sent: $signature", false)
        // A balance failure here only sets balanceFailed; refreshBalance catches it itself, so the
        // "Sent" note stays.
        refreshBalance()
    }

    // The scaffold's padding is applied to the list so its first card starts below the top bar.
    DsSecondaryScaffold(title = seed.tokenSymbol, onBack = onBack) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                DsSectionCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        DsTokenAvatar(seed.imageUri, seed.tokenSymbol, 48)
                        Spacer(Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(seed.tokenName, color = DsTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                            Text(seed.tokenSymbol, color = DsTextSecondary, fontSize = 12.sp)
                        }
                        // An unknown price shows "—".
                        Text(formatTokenPrice(seed.price), color = DsTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    }
                    // Unknown numbers are 0: each part shows only when it is known.
                    val summary = listOfNotNull(
                        seed.marketCap.takeIf { it != 0.0 }?.let { "MC ${formatCurrency(it)}" },
                        seed.volume24h.takeIf { it != 0.0 }?.let { "24h vol ${formatCurrency(it)}" },
                        seed.holderCount.takeIf { it != 0.0 }?.let { "Holders ${formatCompact(it)}" },
                    ).joinToString(" · ")
                    // When market cap, volume and holders are all 0 the summary line and its
                    // spacer are left out.
                    if (summary.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        Text(summary, color = DsTextSecondary, fontSize = 12.sp)
                    }
                    // Token details built by the mappers have empty content, so only post-based
                    // details show this text.
                    if (seed.content.isNotBlank()) {
                        Spacer(Modifier.height(10.dp))
                        Text(seed.content, color = DsTextPrimary, fontSize = 14.sp)
                    }
                }
            }

            // The dev card appears only when the hub's record is for this same mint.
            if (dev != null) {
                item {
                    DsSectionCard {
                        Text("Dev", color = DsTextSecondary, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.height(6.dp))
                        Text(
                            shortAddressMiddle(dev.devAddress),
                            color = DsTextPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = FontFamily.Monospace,
                        )
                        // The hold share reads "n/a" when it is unknown.
                        Text(
                            "${dev.devMints} mints · ${dev.devMigrations} migrations · " +
                                "Holds ${formatHoldPercent(dev.devHoldPercent)}",
                            color = DsTextSecondary,
                            fontSize = 12.sp,
                        )
                        // Only an explicit false shows a chip; null (unknown) shows none.
                        if (dev.mintAuthorityDisabled == false || dev.freezeAuthorityDisabled == false) {
                            Spacer(Modifier.height(8.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                if (dev.mintAuthorityDisabled == false) {
                                    DsStampChip(
                                        text = "MINT ✗",
                                        urgent = true,
                                        contentDescription = "Mint authority is enabled",
                                    )
                                }
                                if (dev.freezeAuthorityDisabled == false) {
                                    DsStampChip(
                                        text = "FREEZE ✗",
                                        urgent = true,
                                        contentDescription = "Freeze authority is enabled",
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        // Calls the hub's callback if one is set; with none set, the tap does
                        // nothing.
                        OutlinedButton(
                            onClick = { DevExtrasHub.onViewDev?.invoke() },
                            shape = RoundedCornerShape(12.dp),
                        ) {
                            Text("View dev")
                        }
                    }
                }
            }

            item {
                DsSectionCard {
                    Text("Recent trades", color = DsTextSecondary, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(6.dp))
                    // Copied to a local val so the null and empty checks can smart-cast it; a
                    // delegated state property cannot be smart-cast.
                    val shown = trades
                    when {
                        // The failure message takes priority, then loading, then the empty
                        // message, then the rows.
                        tradesFailed -> Text("Couldn't load recent trades", color = DsTextSecondary, fontSize = 12.sp)
                        shown == null -> Text("Loading recent trades", color = DsTextSecondary, fontSize = 12.sp)
                        shown.isEmpty() -> Text("No recent trades", color = DsTextSecondary, fontSize = 12.sp)
                        else -> shown.forEach { trade ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 3.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Only a type equal to "sell", in any case, is red; every other
                                // type is drawn in the positive colour.
                                Text(
                                    trade.type.uppercase(),
                                    modifier = Modifier.width(48.dp),
                                    color = if (trade.type.equals("sell", ignoreCase = true)) DsNegative else DsPositive,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                // The amount uses up to four decimals with grouping, the price
                                // goes through formatTokenPrice, and the time is shown as
                                // received.
                                Text(formatTradeAmount(trade.amount), modifier = Modifier.weight(1f), color = DsTextPrimary, fontSize = 12.sp)
                                Text(formatTokenPrice(trade.price), modifier = Modifier.weight(1f), color = DsTextPrimary, fontSize = 12.sp)
                                Text(trade.time, color = DsTextSecondary, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }

            item {
                DsSectionCard {
                    Text("Trade", color = DsTextSecondary, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(6.dp))
                    if (!wallet.connected) {
                        Text("Connect a wallet on the Me tab to trade.", color = DsTextPrimary, fontSize = 14.sp)
                    } else {
                        // Local copy for the smart cast; when the balance is null and nothing
                        // failed, no balance line is drawn.
                        val shownBalance = balance
                        when {
                            // Both "%.4f" and the DecimalFormat follow the device's default
                            // locale, so the decimal separator may be a comma.
                            shownBalance != null -> Text(
                                "SOL: ${"%.4f".format(shownBalance.sol)} · ${seed.tokenSymbol}: ${formatTradeAmount(shownBalance.token)}",
                                color = DsTextPrimary,
                                fontSize = 14.sp,
                            )
                            balanceFailed -> Text("Balance unavailable", color = DsTextSecondary, fontSize = 12.sp)
                        }
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Switching side also clears the quote and note, so a quote fetched
                            // for the other side can never be confirmed.
                            DsTradeSideButton("Buy", side == "buy", !busy) {
                                side = "buy"
                                quote = null
                                note = null
                            }
                            DsTradeSideButton("Sell", side == "sell", !busy) {
                                side = "sell"
                                quote = null
                                note = null
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        // Every edit clears the quote. The Decimal keyboard only suggests digits;
                        // the text is still checked by parseTradeAmount.
                        OutlinedTextField(
                            value = amountText,
                            onValueChange = {
                                amountText = it
                                quote = null
                                note = null
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy,
                            label = { Text("Amount") },
                            supportingText = { Text(if (side == "buy") "SOL" else seed.tokenSymbol) },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            shape = RoundedCornerShape(12.dp),
                            colors = dsTextFieldColors(),
                        )
                        Spacer(Modifier.height(8.dp))
                        // Passes a reference to the local function, which reads amountText and
                        // side only when tapped.
                        OutlinedButton(onClick = ::getQuote, enabled = !busy, shape = RoundedCornerShape(12.dp)) {
                            Text("Get quote")
                        }
                        // The quote's output amount and price impact are shown as received, with
                        // no formatting.
                        quote?.let { shownQuote ->
                            Spacer(Modifier.height(8.dp))
                            Text("You get ≈ ${shownQuote.outputAmount}", color = DsTextPrimary, fontSize = 14.sp)
                            // The price impact line appears only when the quote includes one.
                            shownQuote.priceImpact?.let {
                                Text("Price impact $it", color = DsTextSecondary, fontSize = 12.sp)
                            }
                            Spacer(Modifier.height(8.dp))
                            Button(
                                onClick = ::confirm,
                                enabled = !busy,
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = DsTextPrimary,
                                    contentColor = DsBackground,
                                ),
                            ) {
                                Text(if (side == "buy") "Confirm buy" else "Confirm sell")
                            }
                        }
                        // One message line; it stays until the next trade attempt, a side change
                        // or an edit of the amount.
                        note?.let {
                            Spacer(Modifier.height(8.dp))
                            Text(it, color = if (noteIsError) DsRiskRed else DsTextPrimary, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}

// The selected side is a filled button, the other an outlined one.
@Composable
private fun DsTradeSideButton(label: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // The selected button stays clickable, so tapping it again still runs the caller's onClick,
    // which clears the quote and note.
    if (selected) {
        Button(
            onClick = onClick,
            enabled = enabled,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = DsRaised, contentColor = DsTextPrimary),
        ) {
            Text(label)
        }
    } else {
        OutlinedButton(onClick = onClick, enabled = enabled, shape = RoundedCornerShape(12.dp)) {
            Text(label, color = DsTextSecondary)
        }
    }
}
