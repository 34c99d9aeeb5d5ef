/*
 * Holds fixed-label and overlay composable lambdas as top-level vals, so each is created once and
 * every reference shares that instance.
 */
package org.belnelor.kick.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.belnelor.kick.ui.component.SplashOverlay

internal val updateDialogTitle: @Composable () -> Unit = {
        Text("发现新版本")
    }
/**
 * The RowScope receiver means this can only be invoked inside a row scope, such as a Material3
 * button's content.
 */
internal val updateLaterText: @Composable RowScope.() -> Unit = {
        Text("下次再说")
    }
internal val updateDownloadText: @Composable RowScope.() -> Unit = {
        Text("去下载")
    }
/**
 * Needs an AnimatedVisibilityScope receiver, so the overlay appears and leaves with that
 * visibility's animation; fillMaxSize covers the whole space given.
 */
internal val splashContent: @Composable AnimatedVisibilityScope.() -> Unit = {
            SplashOverlay(modifier = Modifier.fillMaxSize())
        }
