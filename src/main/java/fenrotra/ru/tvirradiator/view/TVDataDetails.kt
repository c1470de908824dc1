/*
 * Shows full-screen video playback of one SampleData stream on a black background, with the system
 * bars hidden and the screen kept awake. A single ExoPlayer is created for the stream's URL and
 * kept across recompositions. It is shown through a StyledPlayerView and released when the
 * composable leaves composition.
 */
package fenrotra.ru.tvirradiator.view

import fenrotra.ru.tvirradiator.response.SampleData
import android.content.res.Configuration
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView

@Composable
fun TVDataDetails(data: SampleData,
                  modifier: Modifier = Modifier) {

    // The screen stays on only while this helper's view is attached, so leaving this screen lets
    // the screen sleep again.
    KeepScreenOn()
    // We use Accompanist packages to manage System UI Elements
    val systemUiController = rememberSystemUiController()
    // Runs on every recomposition, so the bars are hidden again after each one.
    systemUiController.isSystemBarsVisible = false
    val context = LocalContext.current
    val configuration = LocalConfiguration.current

    Column(
        modifier = Modifier
            .background(color = Color.Black)
            .fillMaxWidth()
            .fillMaxHeight(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {

        // remember has no key, so the player is built once; a later change to data.url does not
        // replace its media item.
        val player = remember {
            ExoPlayer.Builder(context).build().apply {
                val mediaItem = MediaItem.fromUri(data.url)
                setMediaItem(mediaItem)
                prepare()
                playWhenReady = true
            }
        }

        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
            // The Unit key starts the effect once, and onDispose frees the player's decoder when
            // this Box leaves composition.
            DisposableEffect(Unit) {
                onDispose {
                    player.release()
                }
            }

            AndroidView(factory = {
                StyledPlayerView(context).apply {
                    // The factory runs once per view, so the orientation is checked only when the
                    // view is created; in portrait the view keeps its default resize mode.
                    if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                    }
                    setPlayer(player)
                }
            }
            )

        }
    }
}

@Composable
fun KeepScreenOn() {
    // A plain View with keepScreenOn set adds the keep-awake flag without drawing anything.
    AndroidView(factory = { context ->
        View(context).apply {
            keepScreenOn = true
        }
    })
}
