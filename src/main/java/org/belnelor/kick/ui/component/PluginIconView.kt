/*
 * Shows a plugin icon from a remote image, falling back to a vector icon when there is no image or
 * loading fails. A blank URL draws the fallback at once. Otherwise a bitmap held in state keyed by
 * the URL is filled by an effect that downloads and decodes it on the IO dispatcher. The fallback
 * shows until that state becomes non-null.
 */
package org.belnelor.kick.ui.component

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.belnelor.kick.data.LocalRepo

@Composable
fun PluginIconView(
    iconName: String,
    iconUrl: String,
    modifier: Modifier = Modifier,
    fallback: ImageVector = pluginIcon(iconName),
    tint: Color = LocalContentColor.current,
) {
    // Returning here skips both the state and the effect, so no network request is made.
    if (iconUrl.isBlank()) {
        Icon(fallback, null, modifier, tint)
        return
    }
    val repo = LocalRepo.current
    // Keying on iconUrl resets the bitmap to null when the URL changes, so the fallback shows
    // until the new image arrives.
    val bitmap = remember(iconUrl) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(iconUrl) {
        // Any failure while fetching or decoding leaves the fallback icon in place.
        val loaded = withContext(Dispatchers.IO) {
            runCatching {
                val connection = URL(repo.api.absoluteUrl(iconUrl)).openConnection() as HttpURLConnection
                // Both timeouts are in milliseconds: 10 seconds to connect and 15 seconds to read.
                connection.connectTimeout = 10_000
                connection.readTimeout = 15_000
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 BelneLor")
                connection.setRequestProperty("Accept", "image/*")
                try {
                    // A non-2xx status yields null. decodeStream also returns null for data it
                    // cannot decode.
                    if (connection.responseCode !in 200..299) null
                    else connection.inputStream.use { BitmapFactory.decodeStream(it) }
                } finally {
                    // This runs whether decoding succeeds or throws, so the connection is released
                    // either way.
                    connection.disconnect()
                }
            }.getOrNull()
        }
        // A null result leaves the state unchanged.
        if (loaded != null) bitmap.value = loaded
    }
    val loadedBitmap = bitmap.value
    if (loadedBitmap != null) {
        Box(modifier = modifier, contentAlignment = Alignment.Center) {
            Image(
                bitmap = loadedBitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        }
    } else {
        Icon(fallback, null, modifier, tint)
    }
}
