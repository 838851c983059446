/*
 * Opens Alpha Coin from the Launches feed, with or without a wallet connected beforehand, and
 * trades through the detail screen. An amount is quoted by the backend, and Confirm has the wallet
 * sign the prepared transaction. The test learns each expected signature by preparing and signing
 * the same order itself before the app does.
 */
package com.norrabex.app

import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.norrabex.stubs.WalletAppStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The token detail opened from the Launches feed, its dev record, trades and trading. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en-rUS-w411dp-h2000dp")
class TokenDetailTest : AppTest() {
    private val address = WalletAppStub.DEFAULT_ADDRESS

    /**
     * This is the session token WalletController stored on connect. The !! throws when no wallet
     * was connected first.
     */
    private fun authToken() = context.getSharedPreferences("norrabex_wallet", Context.MODE_PRIVATE)
        .getString("auth_token", null)!!

    private fun openAlpha(connected: Boolean) {
        // Connecting before launch lets the app start with a stored session.
        if (connected) runBlocking { WalletController(context).connect() }
        launch()
        waitFor("Alpha Coin")
        compose.onNodeWithText("Alpha Coin", useUnmergedTree = true).performClick()
        waitFor("Recent trades")
    }

    private fun quote(amount: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(amount)
        compose.onNodeWithText("Get quote").performClick()
    }

    @Test
    fun buyFromTheLaunchFeedThroughQuoteAndWalletSignature() {
        openAlpha(connected = true)
        listOf("Alpha Coin", "MC $500.0K · Holders 1.5K", "DevA…000A", "12 mints · 3 migrations · Holds 12.0%", "View dev")
            .forEach { compose.onNodeWithText(it).assertExists() }
        waitFor("SELL")
        listOf("BUY", "100", "70", "$0.4900").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onAllNodesWithText("$0.5000").assertCountEquals(2) // the token's price and the buy's
        waitFor("SOL: 2.5000 · ALPHA: 1,000")

        quote("1")
        // In BackendStub's swap, 1 SOL times the data's SOL price, divided by the $0.50 token
        // price, gives 200.00 tokens, which puts SOL at $100. An impact of 0.10% means 100 /
        // (liquidity + 100) is about 0.001, so liquidity is near 100,000.
        waitFor("You get ≈ 200.00")
        compose.onNodeWithText("Price impact 0.10%").assertExists()
        // prepare encodes an order built from wallet, mint, amount and expected output. The same
        // arguments therefore give the transaction the app will send, and so the signature it
        // should show.
        val tx = runBlocking { ApiClient.prepareBuy(address, 1.0, ALPHA) }.transaction
        val signature = WalletAppStub.signAndSend(authToken(), tx)
        compose.onNodeWithText("Confirm buy").performClick()
        waitFor("Sent: $signature")
    }

    @Test
    fun amountMustBePositiveAndSellSignsAPreparedSell() {
        openAlpha(connected = true)
        // Non-numeric, zero and empty amounts must each get the app's own note. The loop also
        // shows that a rejected amount leaves no quote line behind.
        for (amount in listOf("abc", "0", "")) {
            quote(amount)
            waitFor("Enter an amount greater than 0")
            compose.onAllNodesWithText("You get", substring = true).assertCountEquals(0)
        }
        // Sell is the side toggle. Text matching is case-sensitive, so the SELL trade rows don't
        // match it.
        compose.onNodeWithText("Sell").performClick()
        quote("1")
        // Selling 1 ALPHA gives 1 × $0.50 = $0.50, divided by the $100 SOL price, which is 0.005
        // SOL printed with six decimals.
        waitFor("You get ≈ 0.005000")
        val tx = runBlocking { ApiClient.prepareSell(address, 1.0, ALPHA) }.transaction
        val signature = WalletAppStub.signAndSend(authToken(), tx)
        compose.onNodeWithText("Confirm sell").performClick()
        waitFor("Sent: $signature")
    }

    @Test
    fun withoutWalletAsksToConnectAndViewDevOpensTheDev() {
        openAlpha(connected = false)
        compose.onNodeWithText("Connect a wallet on the Me tab to trade.").assertExists()
        compose.onAllNodesWithText("Get quote").assertCountEquals(0)

        compose.onNodeWithText("View dev").performClick()
        waitFor("Dev Detail")
        // BETA shows that the dev's token list has loaded. devDetail lists every token with that
        // devAddress, newest first.
        waitFor("BETA")
        compose.onNodeWithText("DevA…000A").assertExists()
        compose.onNodeWithText("12 tokens minted (reported)").assertExists()
        compose.onNodeWithText("Migrations: 3").assertExists()
    }

    @Test
    fun expiredSessionDisconnectsTheWalletAndMeShowsTheNote() {
        openAlpha(connected = true)
        // With the token revoked, the next Confirm fails as an expired session.
        WalletAppStub.deauthorize(authToken())
        quote("1")
        waitFor("Confirm buy")
        compose.onNodeWithText("Confirm buy").performClick()
        // onSessionExpired only replaces the wallet: the detail stays open and now asks to connect.
        waitFor("Connect a wallet on the Me tab to trade.")
        compose.onNodeWithText("Alpha Coin").assertExists()
        compose.onAllNodesWithText("Get quote").assertCountEquals(0)
        // A fresh controller reads storage, so this proves the session was cleared there too.
        assertFalse(WalletController(context).load().connected)

        compose.onNodeWithContentDescription("Back").performClick()
        tab("Me")
        waitFor("Connect wallet")
        compose.onNodeWithText("Wallet session expired. Connect your wallet again.").assertExists()
    }
}
