/*
 * Checks the About screen end to end. It is opened from the Me tab, and each section scrolls into
 * view. Each link starts an ACTION_VIEW intent for its URL. Both the back arrow and the system
 * back button return to the Watchlist. Robolectric's shadow application records started
 * activities, so the test reads the intents without leaving the app.
 */
package com.norrabex.app

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutTest : AppTest() {
    private fun openAbout() {
        tab("Me")
        // The entry sits below the fold on the Me tab, so the scrollable container is scrolled to
        // it before clicking.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("About & Methodology"))
        compose.onNodeWithText("About & Methodology").performClick()
        waitFor("What this app does")
    }

    @Test
    fun aboutShowsSectionsOpensEachLinkAndGoesBack() {
        launch()
        openAbout()
        val list = compose.onNode(hasScrollAction())
        for (section in listOf("How your data stays safe", "How content was produced", "Your content on this device")) {
            list.performScrollToNode(hasText(section))
        }
        val links = mapOf(
            "Dev Sheet website" to "https://site.example",
            "Privacy Policy" to "https://site.example/privacy.html",
            "User Agreement" to "https://site.example/eula.html",
            "IP Declaration" to "https://site.example/ip.html",
        )
        val app = shadowOf(RuntimeEnvironment.getApplication())
        for ((label, url) in links) {
            list.performScrollToNode(hasText(label))
            compose.onNodeWithText(label).performClick()
            // nextStartedActivity takes the intent off the recorded queue, so each click is
            // checked against exactly one new intent. The label is the assertion message, so a
            // failure names the link.
            val started = app.nextStartedActivity
            assertEquals(label, Intent.ACTION_VIEW, started?.action)
            assertEquals(label, url, started.dataString)
        }

        compose.onNode(hasContentDescription("Back")).performClick()
        waitFor("Watchlist")
        openAbout()
        // The second pass goes through the back-press dispatcher, so the system back path is
        // checked as well as the arrow.
        onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("Watchlist")
    }
}
