/*
 * Shows a four-column grid of TV channel tiles built from the bundled asset TVData.json, parsed
 * with Gson into SampleData entries and rendered one per cell by TVDataGridItem. Tapping a tile
 * turns its entry back into JSON, URL-encodes it and navigates to the tv_detail route with that
 * text as the argument. TVGrid also sends a Volley GET to a URL taken from string resources. Its
 * queue is kept across recompositions and stopped when the grid leaves composition.
 */
package fenrotra.ru.tvirradiator.view

import fenrotra.ru.tvirradiator.R
import fenrotra.ru.tvirradiator.response.SampleData
import fenrotra.ru.tvirradiator.ui.theme.orange_600

import android.content.Context

import androidx.compose.foundation.Image
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import coil.compose.rememberAsyncImagePainter

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.net.URLDecoder
import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

@ExperimentalFoundationApi
@Composable
fun TVGrid(navController: NavController) {
    val systemUiController = rememberSystemUiController()
    // Forces the status and navigation bars visible each time this composable runs.
    systemUiController.isSystemBarsVisible = true

    val context = LocalContext.current
    // remember keeps a single queue for as long as TVGrid stays in composition, so recomposition
    // reuses it rather than building a new one.
    val queue: RequestQueue = remember { Volley.newRequestQueue(context) }
    // Keyed on the queue, so the dispose block stops exactly the queue that was created above once
    // TVGrid leaves composition.
    DisposableEffect(queue) { onDispose { queue.stop() } }
    val jsonUrl = context.getString(R.string.tv_server_url)
    val jsonRequest = StringRequest(
        Request.Method.GET,
        jsonUrl,
        Response.Listener { response ->
            val jsonArray = JSONArray(response)
            // Expects the body to be a JSON array of objects; getString throws when an object
            // lacks a pic or url key.
            for (i in 0 until jsonArray.length()) {
                val jsonObject: JSONObject = jsonArray.getJSONObject(i)
                val pic =  jsonObject.getString("pic")
                val url = jsonObject.getString("url")
            }
        },
        Response.ErrorListener {}
    )
    // This runs in the composable body, so a request is queued each time TVGrid recomposes.
    queue.add(jsonRequest)

    val jsonFileString = getJsonDataFromAsset(context, "TVData.json")
    // The anonymous TypeToken subclass keeps the List<SampleData> element type that erasure would
    // drop, so Gson builds SampleData objects rather than generic maps.
    val sampleDataListType = object : TypeToken<List<SampleData>>() {}.type
    var sampleData: List<SampleData> = Gson().fromJson(jsonFileString, sampleDataListType)

    println("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^")
    // getOrNull prints null instead of throwing when the asset holds fewer than two entries.
    println(sampleData.getOrNull(1))
    println("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^")
    println(sampleData)
    println("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^")

    data class TvChannel(
        val pic: String,
        val url: String
    )

    val tv = TvChannel(
        "http://203.0.113.10/tv/rossia1hd.png",
        "http://livehlsvgtrkrf.cdnvideo.ru/live/givc4.smil/chunklist_b1600000.m3u8"
    )

    println("===============================================================")
    println(tv)
    println("===============================================================")

    Column(
        modifier = Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    )
    {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .background(orange_600),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        )
        {
            Text(
                text = "Смотри Free TV",
                color = Color.White,
                fontSize = 20.sp,
                fontStyle = FontStyle.Italic,
                fontWeight = FontWeight.Normal
            )
        }


        // The four fixed columns fill row by row, so 10 entries give three rows with two tiles in
        // the last.
        LazyVerticalGrid(
            modifier = Modifier
                .background(orange_600)
                .fillMaxHeight()
                .padding(2.dp),
            columns = GridCells.Fixed(4)

        ) {

            // Index-based items span 0 until count, so sampleData[index] stays in range.
            items(sampleData.count())
            { index ->
                TVDataGridItem(data = sampleData[index], navController = navController)

            }
        }
    }

}

@Composable
fun TVDataGridItem(data: SampleData, navController: NavController) {
    Card(modifier = Modifier
        .clickable {
            val sampleDataString = Gson().toJson(data)

            // Encoding escapes characters such as slash, ampersand and question mark inside the
            // JSON, so the whole entry stays one route segment; the destination must decode it.
            val encodedSampleData = URLEncoder.encode(sampleDataString)
            navController.navigate("tv_detail/$encodedSampleData")

        }
        .padding(3.dp)
        .fillMaxSize(),
        elevation = CardDefaults.cardElevation(defaultElevation = 7.dp)

    ) {
        Column(modifier = Modifier.background(Color.White))

        {
            // Decoding turns percent escapes back into characters, e.g. "a%2Fb.png" becomes
            // "a/b.png", and also turns plus signs into spaces.
            val painter = rememberAsyncImagePainter(model = URLDecoder.decode(data.pic))
            Image(
                painter = painter,
                contentDescription = "Grid Image",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(79.dp)
                    .padding(3.dp),
                contentScale = ContentScale.Inside,
            )
        }
    }
}

/**
 * Reads the whole asset as one string. use closes the stream even when reading fails, and open
 * throws if the asset is missing.
 */
fun getJsonDataFromAsset(context: Context, fileName: String): String {

    return context.assets.open(fileName).bufferedReader().use { it.readText() }
}
