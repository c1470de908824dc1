/*
 * Sets up the Compose UI as a two-route navigation graph: the grid is the start, and a detail
 * route carries one channel as JSON in its path, which Gson turns back into SampleData before
 * TVDataDetails shows it.
 */
package fenrotra.ru.tvirradiator

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.google.gson.Gson
import fenrotra.ru.tvirradiator.response.SampleData
import fenrotra.ru.tvirradiator.view.TVDataDetails
import fenrotra.ru.tvirradiator.view.TVGrid

class MainActivity : ComponentActivity() {
    @OptIn(ExperimentalFoundationApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Remembered, so the same controller and back stack survive recomposition.
            val navController = rememberNavController()
            NavHost(navController = navController, startDestination = "tv_grid") {
                composable("tv_grid") { TVGrid(navController) }
                // Navigation has already decoded the path argument back to the tile's JSON.
                composable("tv_detail/{data}") { backStackEntry ->
                    val data = backStackEntry.arguments?.getString("data")
                    // Gson matches JSON keys to field names, so the path JSON must use the keys
                    // pic and url.
                    TVDataDetails(Gson().fromJson(data, SampleData::class.java))
                }
            }
        }
    }
}
