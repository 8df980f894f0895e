/*
 * Robolectric run of the app's launch screen with native graphics on a fixed phone-sized
 * configuration. It taps through the labels given in the clicks system property, prints the whole
 * semantics tree and writes a PNG of the window.
 */
package com.example.chessapp

import android.graphics.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.*
import java.io.File
import org.junit.*
import org.junit.runner.*
import org.robolectric.*
import org.robolectric.annotation.*

/** The app's start: taps -Dclicks="A,B", prints the screen, saves a PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        // "A, B" splits into two labels, each trimmed; an unset property gives no clicks.
        System.getProperty("clicks").orEmpty().split(",").filter { it.isNotBlank() }.forEach {
            rule.onNodeWithText(it.trim()).performScrollTo().performClick()
            rule.waitForIdle()
        }
        println(rule.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
        rule.runOnUiThread {
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screens").mkdirs()
            // The path is relative to the test's working directory.
            File("target/screens/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
