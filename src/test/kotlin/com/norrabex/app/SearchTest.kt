/*
 * Drives the Search tab against BackendStub servers. A query is typed and sent with the Search
 * button, then the result cards, the empty note and the error note are checked. The first test
 * replaces its backend partway through and ends with no server listening. The second test holds
 * one answer back to check that replies arriving out of order are handled.
 */
package com.norrabex.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.norrabex.stubs.BackendStub
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest : AppTest() {
    private fun search(query: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(query)
        // The bottom tab is also labelled Search but is selectable, so excluding selectable nodes
        // leaves only the button.
        compose.onNode(hasText("Search") and hasClickAction() and !isSelectable()).performClick()
    }

    /**
     * All texts must sit on one merged node, so a match proves they belong to the same card. At
     * least one text is needed, because reduce throws on an empty list.
     */
    private fun card(vararg texts: String) =
        compose.onNode(texts.map { hasText(it) }.reduce { a, b -> a and b }).assertExists()

    @Test
    fun queryShowsCardsWithDevRowsAndHandlesBlankNoHitsAndFailure() {
        val first = BackendStub(testData())
        serve(first)
        launch()
        tab("Search")
        search("   ")
        compose.onNodeWithText("Searching").assertDoesNotExist()
        compose.onNodeWithText("Trending Tokens").assertExists()

        search("alp")
        waitFor("Tokens (1)")
        waitFor("$0.5000")
        // BackendStub's search answer carries only name, symbol, mint, market cap, volume and
        // icon. The price, change and dev figures on this card therefore come from rows the app
        // loaded earlier.
        card("ALPHA", "Alpha Coin", "$0.5000", "+12.5%", "DEV ×12", "Holds 12.0%", "MINT ✗")

        search("zzz")
        waitFor("No results for 'zzz'")

        // A token the backend now knows but the dev rows loaded earlier do not: the card shows MC.
        first.stop()
        val data = testData()
        data.getJSONArray("tokens").put(
            JSONObject().put("mint", "MintDelta00000000000000000000000000000004").put("symbol", "DELTA")
                .put("name", "Delta Dog").put("mcap", 42000).put("devAddress", DEV_G),
        )
        val second = BackendStub(data)
        serve(second)
        search("delta")
        waitFor("MC $42.0K")
        card("DELTA", "Delta Dog", "MC $42.0K")

        second.stop()
        // Both servers are stopped now, so this request cannot connect.
        search("beta")
        waitFor("Couldn't reach the dev sheet")
        compose.onNodeWithText("Retry").assertExists()
    }

    @Test
    fun earlierSearchAnsweringLastDoesNotReplaceResults() {
        val release = serveHolding("q=alp")
        launch()
        tab("Search")
        search("alp")
        search("gam")
        waitFor("Gamma Gold")
        // The held alp answer arrives after gam's and must not replace it.
        answerHeld(release)
        compose.onNodeWithText("Gamma Gold").assertExists()
        compose.onNodeWithText("Alpha Coin").assertDoesNotExist()
    }
}
