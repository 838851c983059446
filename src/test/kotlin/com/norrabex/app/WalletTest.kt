/*
 * Tests connecting, copying, disconnecting and session loss, both through the Me tab and through
 * WalletController directly. WalletAppStub's lock, declineNext and deauthorize control how the
 * wallet answers. Sessions persist in the norrabex_wallet preferences, so each storage check
 * builds a new WalletController and calls load.
 */
package com.norrabex.app

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.norrabex.stubs.WalletAppStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The Me tab's wallet card and WalletController's session. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en-rUS-w411dp-h2000dp")
class WalletTest : AppTest() {
    /**
     * This is the card's shortened form of the default wallet address.
     */
    private val shortAddress = "Fake…1111"
    /**
     * Matches an indeterminate progress indicator, the spinner shown while a connect is running.
     */
    private val progress = SemanticsMatcher.expectValue(
        SemanticsProperties.ProgressBarRangeInfo,
        ProgressBarRangeInfo.Indeterminate,
    )

    private fun connectOnMe() {
        launch()
        tab("Me")
        waitFor("Connect wallet")
        compose.onNodeWithText("Connect wallet").performClick()
    }

    @Test
    fun connectShowsProgressThenTheWalletAndCopyAndDisconnectWork() {
        // While the test holds the wallet stand-in's lock, its authorize waits: the connect is in flight.
        synchronized(WalletAppStub) {
            connectOnMe()
            compose.waitUntil(10_000) { compose.onAllNodes(progress).fetchSemanticsNodes().isNotEmpty() }
            // The button is disabled during the attempt, so a second connect cannot start while
            // the first is waiting.
            compose.onNodeWithText("Connect wallet").assertIsNotEnabled()
        }
        // Leaving the block frees the lock, so the connect completes and the address appears.
        waitFor(shortAddress)
        compose.onNodeWithText("Stub Wallet").assertExists()
        waitFor("SOL balance: 2.5000 SOL")

        compose.onNodeWithContentDescription("Copy address").performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard gets the full address, not the shortened one.
        assertEquals(WalletAppStub.DEFAULT_ADDRESS, clipboard.primaryClip!!.getItemAt(0).text.toString())
        // ShadowToast lets Robolectric read the text of the last toast.
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())

        compose.onNodeWithText("Disconnect").performClick()
        waitFor("Connect wallet")
        compose.onAllNodesWithText(shortAddress).assertCountEquals(0)
        // A new controller loads from storage, so disconnect must have cleared the saved session.
        assertFalse(WalletController(context).load().connected)
    }

    @Test
    fun aRefusedConnectShowsItsNoteButACancelledOneNone() {
        WalletAppStub.declineNext("User rejected the request")
        connectOnMe()
        // A refusal's message is shown verbatim.
        waitFor("User rejected the request")

        WalletAppStub.declineNext("Request cancelled by the user")
        compose.onNodeWithText("Connect wallet").performClick()
        // The old note goes while connecting; the button comes back once the attempt has failed.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("User rejected the request").fetchSemanticsNodes().isEmpty() }
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText("Connect wallet") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        // A cancellation shows no note: no text contains cancel in any letter case.
        compose.onAllNodesWithText("cancel", substring = true, ignoreCase = true).assertCountEquals(0)
        compose.onAllNodesWithText(shortAddress).assertCountEquals(0)
    }

    @Test
    fun theSessionIsKeptAcrossRestarts() {
        connectOnMe()
        waitFor(shortAddress)
        // Relaunching rebuilds the activity, and the address comes back from the stored session
        // without a new connect.
        launch()
        tab("Me")
        waitFor(shortAddress)
        compose.onNodeWithText("Stub Wallet").assertExists()
        compose.onAllNodesWithText("Connect wallet").assertCountEquals(0)
    }

    @Test
    fun signAndSendNeedsAnAuthorizationTheWalletStillKnows() {
        val controller = WalletController(context)
        // With nothing connected, signAndSend already reports an expired session.
        assertThrows(WalletSessionExpiredException::class.java) { runBlocking { controller.signAndSend("tx") } }

        val connected = runBlocking { controller.connect() }
        // The connected state equals what a fresh controller loads, so connect saved all of it.
        assertEquals(connected, WalletController(context).load())
        val token = context.getSharedPreferences("norrabex_wallet", Context.MODE_PRIVATE).getString("auth_token", null)!!
        WalletAppStub.deauthorize(token)
        assertThrows(WalletSessionExpiredException::class.java) { runBlocking { controller.signAndSend("tx") } }
        // After the failed sign, the stored state is back to the default WalletState.
        assertEquals(WalletState(), WalletController(context).load())
    }
}
