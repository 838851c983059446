/*
 * Runs in a fixed order: wait until the screen holds enough text, let Compose go idle, draw the
 * decor view on the activity, then list the texts from the unmerged tree.
 */
package com.norrabex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import com.norrabex.stubs.BackendStub
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start, not a test: the backend stand-in serves stubs/backend-data.json on
 * 127.0.0.1, Robolectric hosts MainActivity with the wallet stand-in behind WalletController, and
 * once the first screen has loaded this writes target/start-screen.png and prints its texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp : AppTest() {
    @Test
    fun start() {
        serve(BackendStub.fromFile("stubs/backend-data.json"))
        launch()
        // More than eight nodes with text is taken as a loaded first screen; waitUntil throws
        // after 10 seconds otherwise.
        compose.waitUntil(10_000) {
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
                .fetchSemanticsNodes().size > 8
        }
        compose.waitForIdle()
        val png = File("target/start-screen.png")
        onActivity { activity ->
            val view = activity.window.decorView
            // At w360dp-h640dp-xhdpi the 2x density gives a 720 by 1280 pixel window. Native
            // graphics mode makes draw produce real pixels.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory, and the target folder must already
            // exist. PNG compression ignores the quality value.
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screen written to ${png.absolutePath}; its texts:")
        // The unmerged tree lists each text node separately, whereas the wait above counted merged
        // nodes.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .forEach { node -> println(node.config[SemanticsProperties.Text].joinToString(" ")) }
    }
}
