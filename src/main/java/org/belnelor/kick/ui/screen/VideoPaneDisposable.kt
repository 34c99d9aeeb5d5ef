/*
 * Acts as the DisposableEffect cleanup for a video pane, stopping whatever VideoView the state
 * holds when the effect leaves composition.
 */
package org.belnelor.kick.ui.screen

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// 停止视频播放（忽略异常）
internal class VideoPaneDisposable(
    private val viewState: MutableState<VideoView?>,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching {
            // A null view is skipped by the safe call, and unlike the audio cleanup, the state
            // keeps its view reference.
            viewState.value?.stopPlayback()
        }
    }
}
