/*
 * Serves as the cleanup result of a Compose DisposableEffect for an audio pane, releasing the
 * captured player when the effect leaves composition.
 */
package org.belnelor.kick.ui.screen

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// 释放播放器（忽略异常）并清空播放器状态
internal class AudioPaneDisposable(
    private val player: MediaPlayer?,
    private val playerState: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { player?.release() }
        // The state is cleared even when release throws, because runCatching has already swallowed
        // the exception.
        playerState.value = null
    }
}
