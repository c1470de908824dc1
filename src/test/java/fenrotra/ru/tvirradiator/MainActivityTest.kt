/*
 * Robolectric tests of the launched activity. They check the header and one tile per entry of the
 * bundled TVData.json, and a grid fed a one-channel asset set. They also check that a tapped tile
 * plays its exact URL in a StyledPlayerView that keeps the screen on, fits in portrait, fills in
 * landscape and disappears on back. Tiles are found by content description and matched to channels
 * by their position in the asset array.
 */
package fenrotra.ru.tvirradiator

import android.content.ContextWrapper
import android.content.res.ApkAssets
import android.content.res.AssetManager
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.rememberNavController
import com.android.volley.NetworkDispatcher
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import fenrotra.ru.tvirradiator.view.TVGrid
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// No TV server runs here: Volley's and Coil's requests fail and the grid shows all the same.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Goes depth first: the view itself, then every descendant in child order; a view that is not
     * a group yields just itself.
     */
    private fun views(view: View = rule.activity.window.decorView): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Re-opens and parses the asset on every access, so each use gets a fresh array.
     */
    private val channels get() = JSONArray(rule.activity.assets.open("TVData.json").reader().readText())

    // Taps the tile whose url holds '&' and a percent-escape; returns that url and the player view it opens.
    private fun watchChannelWithEscapes(): Pair<String, StyledPlayerView> {
        val urls = channels.let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("url") } }
        // This is -1 when no url holds both characters, and the tile lookup below then fails.
        val index = urls.indexOfFirst { "&" in it && "%" in it }
        rule.onAllNodesWithContentDescription("Grid Image")[index].performClick()
        rule.waitForIdle()
        // single() fails unless exactly one player view is in the tree.
        return urls[index] to views().filterIsInstance<StyledPlayerView>().single()
    }

    @Test
    fun gridShowsHeaderAndOneTilePerChannel() {
        rule.onNodeWithText("Смотри Free TV").assertIsDisplayed()
        rule.onAllNodesWithContentDescription("Grid Image").assertCountEquals(channels.length())
    }

    @Test
    @OptIn(ExperimentalFoundationApi::class)
    fun gridWithOneChannelShowsOneTile() {
        val apk = File("target/one.apk")
        // The zip's only entry is assets/TVData.json, holding a one-element array; channels[0]
        // prints that channel's JSON object.
        ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("assets/TVData.json")); it.write("[${channels[0]}]".toByteArray()) }
        val assets = AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.path)).build()
        rule.runOnUiThread {
            // Only the assets reached through LocalContext are replaced; the activity keeps its
            // bundled ones.
            rule.activity.setContent { CompositionLocalProvider(LocalContext provides object : ContextWrapper(rule.activity) { override fun getAssets() = assets }) { TVGrid(rememberNavController()) } }
        }
        rule.onAllNodesWithContentDescription("Grid Image").assertCountEquals(1)
    }

    @Test
    fun tappedTilePlaysItsUrlWithScreenOnUntilBack() {
        val (url, playerView) = watchChannelWithEscapes()
        // Comparing the strings checks that the '&' and the percent-escape pass through navigation
        // and parsing unchanged.
        assertEquals(url, playerView.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(views().any { it.keepScreenOn })
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, playerView.resizeMode)

        // Back is sent through the activity's dispatcher, on the UI thread that owns it.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Смотри Free TV").assertIsDisplayed()
        assertTrue(views().none { it is StyledPlayerView || it.keepScreenOn })
        // Only the shown grid's request queue still runs its 4 network threads.
        rule.waitUntil { Thread.getAllStackTraces().keys.count { it is NetworkDispatcher } == 4 }
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapeFillsTheScreen() {
        // Taps the same tile as the portrait test; only the orientation qualifier differs.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, watchChannelWithEscapes().second.resizeMode)
    }
}
