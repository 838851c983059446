/*
 * Stars tokens from the Launches feed and from Search, then checks the Me tab's count and the
 * Watchlist screen. It also tests WatchlistStore on its own. The store keeps a set of watched
 * mints in the norrabex_watchlist preferences, plus one JSON entry per mint. The last test writes
 * those keys directly to check what a missing or broken entry yields.
 */
package com.norrabex.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WatchlistTest : AppTest() {
    /** The star button ("Star" or "Unstar") on the card or row that shows [symbol]. */
    private fun star(symbol: String, description: String) = compose.onNode(
        hasContentDescription(description) and
            hasAnyAncestor(hasText(symbol) or hasContentDescription("$symbol,", substring = true)),
    )

    /**
     * Returns the top edge in root coordinates. fetchSemanticsNode fails unless exactly one node
     * has the text.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun starsFollowEveryCardAndFillTheWatchlist() {
        launch()
        waitFor("Alpha Coin")
        star("ALPHA", "Star").performClick()
        star("ALPHA", "Unstar").assertExists()

        // The Search card of the same mint reads the star.
        tab("Search")
        // performTextInput adds to the field, which is empty on this first visit, and the IME
        // action submits without using the button.
        compose.onNode(hasSetTextAction()).performTextInput("ALPHA")
        compose.onNode(hasSetTextAction()).performImeAction()
        // Any count will do, since the header only shows that the search has answered.
        waitFor("Tokens (", substring = true)
        star("ALPHA", "Unstar").assertExists()

        tab("Me")
        waitFor("1 star")
        tab("Launches")
        waitFor("Alpha Coin")
        // The feed is a scrolling list that may not hold Beta Token yet, so it is scrolled there
        // first.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performScrollToNode(hasText("Beta Token"))
        star("BETA", "Star").performClick()
        tab("Me")
        compose.onNodeWithText("Watchlist").performClick()
        waitFor("Starred tokens")
        // ALPHA sorts above BETA because the watchlist lists tokens by symbol.
        assertTrue(top("ALPHA") < top("BETA"))

        star("BETA", "Unstar").performClick()
        // Unstarring on this screen drops the row without leaving the screen.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("BETA").fetchSemanticsNodes().isEmpty() }

        compose.onNodeWithText("ALPHA").performClick()
        waitFor("Recent trades")
        listOf("MC $", "24h vol", "Holders").forEach { compose.onAllNodesWithText(it, substring = true).assertCountEquals(0) }
        compose.onNode(hasContentDescription("Back")).performClick()
        waitFor("Starred tokens")
        star("ALPHA", "Unstar").performClick()
        waitFor("No starred tokens yet — tap the star on any token to keep it here.")
        compose.onAllNodesWithText("ALPHA").assertCountEquals(0)
    }

    /**
     * Only mint and symbol vary between these entries; the name is built from the symbol.
     */
    private fun token(mint: String, symbol: String) = WatchedToken(mint, symbol, "$symbol name", 1.0, null, 5L)

    @Test
    fun toggleFlipsTheStarAndListsBySymbolIgnoringCase() {
        // toggle returns true when it stars a token and false when it unstars it.
        assertTrue(WatchlistStore.toggle(context, token("m1", "ALPHA")))
        assertTrue(WatchlistStore.isStarred(context, "m1"))
        assertFalse(WatchlistStore.toggle(context, token("m1", "ALPHA")))
        assertFalse(WatchlistStore.isStarred(context, "m1"))
        assertTrue(WatchlistStore.starredTokens(context).isEmpty())

        WatchlistStore.toggle(context, token("m3", "GAMMA"))
        WatchlistStore.toggle(context, token("m2", "beta"))
        WatchlistStore.toggle(context, token("m1", "Alpha"))
        // Case is ignored here. A plain string sort would give Alpha, GAMMA, beta, since
        // upper-case G comes before lower-case b.
        assertEquals(listOf("Alpha", "beta", "GAMMA"), WatchlistStore.starredTokens(context).map { it.symbol })
    }

    @Test
    fun missingOrCorruptEntriesStillShowTheirMint() {
        // No entry is written for mintA, and mintB's entry is not valid JSON.
        context.getSharedPreferences("norrabex_watchlist", Context.MODE_PRIVATE).edit()
            .putStringSet("watched_mints", setOf("mintB", "mintA"))
            .putString("entry_mintB", "{not json")
            .commit()
        val tokens = WatchlistStore.starredTokens(context)
        // A string set has no order, so the sorted mints show that starredTokens does the
        // ordering.
        assertEquals(listOf("mintA", "mintB"), tokens.map { it.mint })
        // With no usable entry, each token falls back to its mint as the symbol.
        assertEquals(listOf("mintA", "mintB"), tokens.map { it.symbol })
    }
}
