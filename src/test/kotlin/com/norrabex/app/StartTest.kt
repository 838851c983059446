/*
 * Checks the start screen and its four selectable tabs, then checks that text typed on Search
 * survives a trip to Devs.
 */
package com.norrabex.app

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun opensOnDevSheetAndTabsKeepTheirState() {
        launch()
        waitFor("Dev Sheet")
        for (label in listOf("Launches", "Devs", "Search", "Me")) {
            // Requiring selectable and clickable tells the tab items apart from other nodes with
            // the same words.
            compose.onNode(hasText(label) and isSelectable() and hasClickAction()).assertExists()
        }
        tab("Search")
        compose.onNode(hasSetTextAction()).performTextReplacement("alp")
        tab("Devs")
        waitFor("Dev Board")
        compose.onNodeWithText("alp").assertDoesNotExist()
        tab("Search")
        // The field still reads alp, so the Search tab keeps its state after being left.
        compose.onNode(hasSetTextAction()).assert(hasText("alp"))
    }
}
