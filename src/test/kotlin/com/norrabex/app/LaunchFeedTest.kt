/*
 * Covers the launch feed on the first screen. It checks card contents and the expandable details,
 * copying the mint, and filtering by launchpad. It checks that an answer arriving out of order is
 * dropped. It also checks the error card and its retry, and the empty and stale states after
 * pull-to-refresh.
 */
package com.norrabex.app

import android.content.ClipboardManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.norrabex.stubs.BackendStub
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class LaunchFeedTest : AppTest() {
    /**
     * Asserts that one node carries every given text, so values are checked together on the same
     * card.
     */
    private fun card(vararg texts: String) =
        compose.onNode(texts.map { hasText(it) }.reduce { a, b -> a and b }).assertExists()

    @Test
    fun feedCardsFilterAndDetails() {
        launch()
        waitFor("ALPHA")
        card(
            "ALPHA", "Alpha Coin", "$0.5000", "+12.5%", "5m", "DEV ×12", "Holds 12.0%", "MINT ✗",
            "ORGANIC: HIGH", "1,500 holders · Liq $100.0K", "Pump.fun",
        )
        // The first Details toggle belongs to the ALPHA card, so only that card expands.
        compose.onAllNodesWithText("Details ▾")[0].performClick()
        card("ALPHA", "Mint…0001", "5m: 4 net buyers · 10 buys / 6 sells", "Top holders 30.0% · MC $500.0K")
        // Only the expanded card shows the copy glyph, so the copied text must be ALPHA's mint.
        compose.onNodeWithText("⧉").performClick()
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        assertEquals(ALPHA, clipboard.primaryClip!!.getItemAt(0).text.toString())

        compose.onNode(hasText("Bonk") and isSelectable()).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("ALPHA").fetchSemanticsNodes().isEmpty() }
        card("BETA", "Beta Token", "$2.00", "-3.0%", "Bonk")
        compose.onNodeWithText("GAMMA").assertDoesNotExist()
    }

    @Test
    fun olderFilterAnswerArrivingLastIsDropped() {
        // The Bonk answer is held at the relay while the later Believe request is answered first.
        // The late Bonk list must not replace it.
        val release = serveHolding("launchpad=bonk")
        launch()
        waitFor("ALPHA")
        compose.onNode(hasText("Bonk") and isSelectable()).performClick()
        compose.onNode(hasText("Believe") and isSelectable()).performClick()
        // ALPHA disappearing shows that a filtered list has arrived, namely Believe's, since
        // Bonk's is still held.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("ALPHA").fetchSemanticsNodes().isEmpty() }
        answerHeld(release)
        card("GAMMA", "Gamma Gold", "Believe")
        compose.onNodeWithText("BETA").assertDoesNotExist()
    }

    @Test
    fun errorCardWhileNothingShownAndRetryRecovers() {
        val backend = BackendStub(testData())
        serve(backend)
        // The stub is stopped before launch, so the first feed load fails while nothing is on
        // screen.
        backend.stop()
        launch()
        waitFor("Couldn't reach the dev sheet")
        serve(backend)
        compose.onNodeWithText("Retry").performClick()
        waitFor("ALPHA")
        compose.onNodeWithText("Couldn't reach the dev sheet").assertDoesNotExist()
    }

    @Test
    fun pullToRefreshShowsEmptyStateAndStaleBanner() {
        val first = BackendStub(testData())
        serve(first)
        launch()
        waitFor("ALPHA")
        first.stop()
        // A cache age of 125 seconds is shown as 2m old.
        serve(BackendStub(testData().put("tokens", JSONArray()).put("stale", true).put("cacheAgeSeconds", 125)))
        // The swipe on the list starts a refresh that fetches the empty, stale data.
        compose.onNodeWithText("ALPHA").performTouchInput { swipeDown() }
        waitFor("No launches seen yet — pulling the tape…")
        compose.onNodeWithText("Cached data · 2m old").assertExists()
    }
}
