/*
 * Draws the real activity under Robolectric and saves PNG screenshots into target. It first saves
 * the grid, once Coil's memory cache holds an entry per tile. Then, if a channel property is set,
 * it saves the player screen for that tile once playback is ready or has failed.
 */
package fenrotra.ru.tvirradiator

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import coil.imageLoader
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.R
import com.google.android.exoplayer2.ui.StyledPlayerView
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

// The host's part of the README's start (see there), not a test: `mvn test` leaves it out by its name.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for up to 100 rounds; if the condition never holds, the hundredth frame is saved
     * anyway.
     */
    private fun screenshot(name: String, shown: () -> Boolean) {
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        for (round in 1..100) {
            // This is read before the looper idles, so the frame drawn in the same round is at
            // least as new as the state that satisfied it.
            val done = shown()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.waitForIdle()
            view.draw(Canvas(bitmap))
            if (done) break
            // idleFor only advances the paused main looper, so real time is needed for background
            // threads to move on.
            Thread.sleep(100)
        }
        File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun launch() {
        val tiles = rule.onAllNodesWithContentDescription("Grid Image")
        val count = tiles.fetchSemanticsNodes().size
        screenshot("grid.png") { rule.activity.imageLoader.memoryCache!!.keys.size >= count }
        val channel = System.getProperty("channel") ?: return
        // The property counts from 1, so channel=3 taps the tile at index 2.
        tiles[channel.toInt() - 1].performClick()
        rule.waitForIdle()
        screenshot("channel.png") {
            // Player state constants run idle, buffering, ready, ended, so this check accepts both
            // ready and ended.
            val player = (rule.activity.findViewById<View>(R.id.exo_content_frame)!!.parent as StyledPlayerView).player!!
            player.playbackState >= Player.STATE_READY || player.playerError != null
        }
    }
}
