/*
 * Covers the Devs tab. The test checks the leaderboard rows, the dev detail opened from a row, and
 * copying the address. It also opens a token from the detail and comes back. It checks how the
 * detail behaves when the backend no longer knows the dev or cannot be reached. The tall screen
 * qualifier keeps every row on screen without scrolling.
 */
package com.norrabex.app

import android.content.ClipboardManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.norrabex.stubs.BackendStub
import java.util.TimeZone
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class DevsTest : AppTest() {
    /**
     * Matches one node carrying all the given texts, so a row is checked as a whole rather than
     * finding each text anywhere on screen.
     */
    private fun node(vararg texts: String) = compose.onNode(texts.map { hasText(it) }.reduce { a, b -> a and b })

    private fun gone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun boardOpensDevDetailWithTokensCopyAboutAndTokenDetail() {
        val zone = TimeZone.getDefault()
        // Seen times are shown in the default zone. Under UTC, 2026-01-02T08:00:00Z reads 08:00.
        // The finally block restores the zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            launch()
            tab("Devs")
            waitFor("DevA…000A")
            // Rank 1, shortened address, 12 lifetime mints, latest launch ALPHA at 5 minutes old,
            // and two tokens today: ALPHA and BETA both list DEV_A.
            node("1", "DevA…000A", "×12", "Latest: ALPHA · 5m", "2 tokens seen today").assertExists()
            node("2", "DevG…000G", "×2").assertExists()
            node("DevA…000A").performClick()
            waitFor("12 tokens minted (reported)")
            node("DevA…000A").assertExists()
            node("Migrations: 3").assertExists()
            node("Seen 08:00 – 09:30").assertExists()
            // ALPHA at 0.5 shows four decimals while BETA at 2.0 shows two.
            node("ALPHA", "$0.5000").assertExists()
            node("BETA", "$2.00").assertExists()

            compose.onNodeWithContentDescription("Copy dev address to clipboard").performClick()
            waitFor("Copied")
            val clipboard = context.getSystemService(ClipboardManager::class.java)!!
            assertEquals(DEV_A, clipboard.primaryClip!!.getItemAt(0).text.toString())

            node("BETA", "$2.00").performClick()
            // BETA also appears on the dev detail, so the test waits for that screen to leave
            // before looking for the token detail.
            gone("Dev Detail")
            waitFor("BETA")
            node("Holders 800").assertExists()
            compose.onNodeWithContentDescription("Back").performClick()
            // Back returns to the dev detail, whose About link opens the About screen.
            waitFor("About SolNorraBex")
            compose.onNodeWithText("About SolNorraBex").performClick()
            waitFor("About & Methodology")
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun unknownDevShowsSeedHeaderAndFailureShowsRetry() {
        val first = BackendStub(testData())
        serve(first)
        launch()
        tab("Devs")
        waitFor("DevG…000G")
        // The backend no longer knows DEV_G; the board still lists it from the session cache.
        first.stop()
        val data = testData()
        // Removes DEV_G and GAMMA, its only token, so the new backend has nothing for that dev.
        data.getJSONArray("devs").remove(1)
        data.getJSONArray("tokens").remove(2)
        val second = BackendStub(data)
        serve(second)
        // The detail falls back to the board's cached row, showing 2 mints and 1 migration with no
        // tokens.
        node("DevG…000G").performClick()
        waitFor("No launches from this dev yet")
        node("2 tokens minted (reported)").assertExists()
        node("Migrations: 1").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()

        second.stop()
        // The second stub is stopped, so loading the detail fails. Restarting the same stub and
        // pressing Retry loads it.
        node("DevA…000A").performClick()
        waitFor("Couldn't reach the dev sheet")
        serve(second)
        compose.onNodeWithText("Retry").performClick()
        waitFor("12 tokens minted (reported)")
        node("ALPHA", "$0.5000").assertExists()
    }
}
