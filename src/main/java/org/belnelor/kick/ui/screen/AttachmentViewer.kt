/*
 * Shows a list of attachments full-screen in a black dialog, one at a time, with a top bar, a
 * content area and, for several items, a paging bar. AttachmentViewer holds the current index and
 * a pending-save slot. The content area picks an image, video, audio or generic file pane from the
 * attachment's type flags, and keys that pane on the attachment data so paging builds a fresh one.
 * Saving goes through askSave, which stores the attachment and launches the system create-document
 * picker. The launcher's result callback then writes the data to the chosen URI and reports
 * through onToast. The video and audio panes first build a cache file off the main thread and show
 * MediaPending until it is ready.
 */
package org.belnelor.kick.ui.screen

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.Button
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.belnelor.kick.core.saveDataUrlToUri
import org.belnelor.kick.data.Attachment
import org.belnelor.kick.ui.component.DataUrlImage

// ---- 全屏查看器 -------------------------------------------------------------

@Composable
fun AttachmentViewer(
    items: List<Attachment>,
    startIndex: Int,
    onClose: () -> Unit,
    onToast: (String) -> Unit,
) {
    // An empty list cannot be shown, so the viewer asks once to be closed and returns before
    // anything indexes into items.
    if (items.isEmpty()) {
        LaunchedEffect(Unit) { onClose() }
        return
    }
    val ctx = LocalContext.current
    // Keyed on items, so a new list resets the position to startIndex clamped into range; for
    // example startIndex 5 with 3 items starts at index 2.
    val idx = remember(items) { mutableIntStateOf(startIndex.coerceIn(0, items.lastIndex)) }
    // Clamped again on read, so the lookup stays in bounds whatever value the held index has.
    val current = items[idx.intValue.coerceIn(0, items.lastIndex)]
    // Carries the attachment chosen for saving from the moment the picker is launched until its
    // result comes back; askSave fills it and the result callback reads and clears it.
    val pendingSave = remember { mutableStateOf<Attachment?>(null) }
    val saver = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val uri = res.data?.data
        val target = pendingSave.value
        // Writes only when the picker returned OK with a URI and a target is pending; the Result
        // from saveDataUrlToUri gives a success toast with the name, or the error message with a
        // generic fallback text.
        if (res.resultCode == Activity.RESULT_OK && uri != null && target != null) {
            saveDataUrlToUri(ctx, uri, target.data)
                .onSuccess { onToast("已保存 ${target.name}") }
                .onFailure { onToast(it.message ?: "保存失败") }
        }
        // Cleared after every result, including a cancelled picker, so a later result can never
        // write a stale attachment.
        pendingSave.value = null
    }

    // 系统返回键关闭查看器。
    BackHandler(onBack = { onClose() })

    // 打开查看器时在后台清理一下临时文件。
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { pruneAttachments(ctx) } }

    // The dialog drops the platform width limit and does not fit system windows, so it draws edge
    // to edge; systemBarsPadding on the column keeps the controls clear of the system bars.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            Column(Modifier.fillMaxSize().systemBarsPadding()) {
                // 顶栏：名称在左，保存键 + 关闭键在右。
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f).padding(start = 10.dp)) {
                        Text(current.name.ifBlank { "附件" }, color = Color.White, style = MaterialTheme.typography.titleSmall,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Joins the type label, the size and, only when there are several items, a
                        // one-based position; blank parts are dropped, so a single item shows just
                        // label and size with no trailing separator.
                        Text(
                            listOf(current.kindLabel, current.sizeText, if (items.size > 1) "${idx.intValue + 1} / ${items.size}" else "")
                                .filter { it.isNotBlank() }.joinToString(" · "),
                            color = Color.White.copy(alpha = 0.62f), style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // Saves whichever attachment is current when the button is clicked.
                    IconButton(onClick = { askSave(saver, pendingSave, current) }) { AttachmentViewerSaveIcon() }
                    IconButton(onClick = onClose) { AttachmentViewerCloseIcon() }
                }

                // 内容区。
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // Keying on the data disposes the old pane, with its player and remembered
                    // state, and composes a new one when the page changes.
                    key(current.data) {
                        // Flags are tested image first, then video, then audio; anything else gets
                        // the generic file pane, whose button also starts a save.
                        when {
                            current.isImage -> ImagePane(current)
                            current.isVideo -> VideoPane(current, onToast)
                            current.isAudio -> AudioPane(current, onToast)
                            else -> FilePane(current) { askSave(saver, pendingSave, current) }
                        }
                    }
                }

                // 翻页条：多于一个附件时显示张数和上一张/下一张。
                if (items.size > 1) {
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
                    ) {
                        val hasPrev = idx.intValue > 0
                        // Disabled at the first item; otherwise it steps back by one, e.g. at
                        // index 2 of 3 it sets (2 - 1 + 3) % 3 = 1.
                        TextButton(onClick = { idx.intValue = (idx.intValue - 1 + items.size) % items.size },
                            enabled = hasPrev) {
                            Icon(Icons.Filled.ChevronLeft, null, tint = if (hasPrev) Color.White else Color.White.copy(alpha = 0.3f))
                            Text("上一张", color = if (hasPrev) Color.White else Color.White.copy(alpha = 0.3f))
                        }
                        Spacer(Modifier.width(12.dp))
                        // Shows the one-based position, so index 0 of 4 reads 1/4.
                        Text("${current.kindLabel} ${idx.intValue + 1}/${items.size}", color = Color.White.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.labelSmall)
                        Spacer(Modifier.width(12.dp))
                        // Disabled at the last index; from index 0 of 3 the button sets (0 + 1) %
                        // 3 = 1.
                        val hasNext = idx.intValue < items.lastIndex
                        TextButton(onClick = { idx.intValue = (idx.intValue + 1) % items.size }, enabled = hasNext) {
                            Text("下一张", color = if (hasNext) Color.White else Color.White.copy(alpha = 0.3f))
                            Icon(Icons.Filled.ChevronRight, null, tint = if (hasNext) Color.White else Color.White.copy(alpha = 0.3f))
                        }
                    }
                }
            }
        }
    }
}

private fun askSave(
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    pending: MutableState<Attachment?>,
    a: Attachment,
) {
    // Stored before launching because the picker's result arrives later in the launcher callback,
    // which reads the target from this state.
    pending.value = a
    // Asks the system picker to create an openable document of the attachment's MIME type, or the
    // generic binary type when that is blank, with saveName suggested as the file title.
    val intent = android.content.Intent(android.content.Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(android.content.Intent.CATEGORY_OPENABLE)
        .setType(a.mime.ifBlank { "application/octet-stream" })
        .putExtra(android.content.Intent.EXTRA_TITLE, a.saveName)
    launcher.launch(intent)
}

// ---- 图片 -------------------------------------------------------------------

@Composable
private fun ImagePane(a: Attachment) {
    // Shows the full data URL with preview turned off, inset slightly inside the content box.
    DataUrlImage(a.data, Modifier.fillMaxSize().padding(6.dp), contentDescription = a.name, preview = false)
}

// ---- 视频 -------------------------------------------------------------------

@Suppress("DEPRECATION")
@Composable
private fun VideoPane(a: Attachment, onToast: (String) -> Unit) {
    val ctx = LocalContext.current
    // The cache file is built on the IO dispatcher and rebuilt when the data changes; it stays
    // null until ready.
    val file = produceState<java.io.File?>(initialValue = null, a.data) {
        value = withContext(Dispatchers.IO) { videoCacheFile(ctx, a) }
    }.value
    // Returning here means the view reference and the disposable effect are set up only once a
    // file exists.
    if (file == null) { MediaPending("正在准备视频…"); return }
    // Holds the VideoView made by the factory so the disposable effect can reach it.
    val videoRef = remember { mutableStateOf<VideoView?>(null) }
    // Keyed on the file; VideoPaneDisposable receives the view reference.
    DisposableEffect(file) { VideoPaneDisposable(videoRef) }

    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // The factory runs once per pane instance; because the parent keys on the data, each
        // attachment gets its own VideoView.
        AndroidView(
            factory = { c ->
                VideoView(c).apply {
                    setVideoPath(file.absolutePath)
                    // Playback starts on its own as soon as the media is prepared.
                    setOnPreparedListener { mp ->
                        // 播完不循环。
                        mp.isLooping = false
                        start()
                    }
                    // Unplayable video is reported through onToast, and the handled result stops
                    // VideoView from showing its own error dialog.
                    setOnErrorListener { _, _, _ ->
                        onToast("这段视频播不了，可以直接下载")
                        true // 消费错误
                    }
                    // 挂上系统播放控制条，可拖动进度。
                    val controller = MediaController(c)
                    // Anchored to this view so the system control bar appears over it and gives a
                    // seek bar.
                    controller.setAnchorView(this)
                    setMediaController(controller)
                    videoRef.value = this
                }
            },
            modifier = Modifier.fillMaxWidth().height(280.dp).background(Color(0xFF0A0A0A)),
        )
        Spacer(Modifier.height(8.dp))
        Text("拖动进度条可以回看；想存下来点右上角的下载。", color = Color.White.copy(alpha = 0.55f),
            style = MaterialTheme.typography.labelSmall)
    }
}

// ---- 音频 -------------------------------------------------------------------

@Composable
private fun AudioPane(a: Attachment, onToast: (String) -> Unit) {
    val ctx = LocalContext.current
    // Same pattern as the video pane: the file is built on the IO dispatcher, keyed on the data,
    // and null until ready.
    val file = produceState<java.io.File?>(initialValue = null, a.data) {
        value = withContext(Dispatchers.IO) { audioCacheFile(ctx, a) }
    }.value

    // Player, playing flag, duration and position are remembered per pane instance; the effect
    // below replaces the player when the file changes.
    val playerRef = remember { mutableStateOf<MediaPlayer?>(null) }
    val playing = remember { mutableStateOf(false) }
    val durationMs = remember { mutableIntStateOf(0) }
    val positionMs = remember { mutableIntStateOf(0) }

    // Runs once with a null file, creating no player, and again once the file arrives; prepare is
    // synchronous, so the duration can be read right after it.
    DisposableEffect(file) {
        var mp: MediaPlayer? = null
        if (file != null) {
            try {
                mp = MediaPlayer()
                mp.apply {
                    setDataSource(file.absolutePath)
                    prepare()
                    // When playback ends, the button goes back to play and the position resets to
                    // zero.
                    setOnCompletionListener { playing.value = false; positionMs.intValue = 0 }
                }
            } catch (_: Throwable) { mp?.release(); mp = null; onToast("这段音频播不了，可以直接下载") }
        }
        // Set even when null, so the slider and button stay disabled when there is no player.
        playerRef.value = mp
        // Falls back to 0 when there is no player or the read throws, which keeps the slider
        // disabled.
        durationMs.intValue = try { mp?.duration ?: 0 } catch (_: Throwable) { 0 }
        // AudioPaneDisposable receives both the player and its reference.
        AudioPaneDisposable(mp, playerRef)
    }

    // 播放时进度条跟着走，200ms 一 tick，停播就停 tick。
    LaunchedEffect(playing.value, playerRef.value) {
        while (playing.value) {
            positionMs.intValue = runCatching { playerRef.value?.currentPosition ?: 0 }.getOrDefault(0)
            delay(200)
        }
    }

    // The placeholder check comes after every remember and effect, so they are set up in the same
    // order whether or not the file is ready.
    if (file == null) { MediaPending("正在准备音频…"); return }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 有封面显示封面，没有就显示音符。
        Surface(modifier = Modifier.size(168.dp), shape = RoundedCornerShape(28.dp), color = Color.White.copy(alpha = 0.08f)) {
            // Uses the attachment's thumbnail as cover art when one is present.
            if (a.thumb.isNotBlank()) {
                DataUrlImage(a.thumb, Modifier.fillMaxSize(), contentDescription = a.name)
            } else {
                Box(contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.MusicNote, null, modifier = Modifier.size(64.dp), tint = Color.White.copy(alpha = 0.85f))
                }
            }
        }
        Spacer(Modifier.height(20.dp))
        Text(a.name.ifBlank { "音频" }, color = Color.White, style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Medium, textAlign = TextAlign.Center,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(16.dp))

        val dur = durationMs.intValue
        val pos = positionMs.intValue
        // The range is at least 0..1, so it stays non-empty when the duration is 0. Dragging only
        // moves positionMs, and the player seeks once, when the drag ends.
        Slider(
            value = pos.toFloat().coerceIn(0f, maxOf(dur.toFloat(), 1f)),
            onValueChange = { positionMs.intValue = it.toInt() },
            onValueChangeFinished = { runCatching { playerRef.value?.seekTo(positionMs.intValue) } },
            valueRange = 0f..maxOf(dur.toFloat(), 1f),
            enabled = playerRef.value != null && dur > 0,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // Elapsed time on the left, total on the right; both show the placeholder until they
            // are known.
            Text(msText(pos), color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.labelSmall)
            Text(msText(dur), color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.labelSmall)
        }
        Spacer(Modifier.height(10.dp))
        // Toggles by asking the player whether it is playing, so the flag follows the player's
        // real state; runCatching swallows errors from the player.
        FilledIconButton(
            onClick = {
                val mp = playerRef.value ?: return@FilledIconButton
                runCatching {
                    if (mp.isPlaying) { mp.pause(); playing.value = false }
                    else { mp.start(); playing.value = true }
                }
            },
            modifier = Modifier.size(64.dp),
            enabled = playerRef.value != null,
        ) {
            Icon(
                if (playing.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = if (playing.value) "暂停" else "播放",
                modifier = Modifier.size(32.dp),
            )
        }
    }
}

// ---- 其它文件 ---------------------------------------------------------------

@Composable
private fun FilePane(a: Attachment, onSave: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Shows a generic icon chosen by iconFor inside a rounded tile.
        Surface(shape = RoundedCornerShape(24.dp), color = Color.White.copy(alpha = 0.08f)) {
            Icon(iconFor(a), null, modifier = Modifier.padding(22.dp).size(52.dp), tint = Color.White.copy(alpha = 0.85f))
        }
        Spacer(Modifier.height(18.dp))
        Text(a.name.ifBlank { "文件" }, color = Color.White, style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Medium, textAlign = TextAlign.Center,
            maxLines = 3, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(6.dp))
        // Size and MIME type, with blank parts dropped so no separator is left hanging.
        Text(
            listOf(a.sizeText, a.mime).filter { it.isNotBlank() }.joinToString(" · "),
            color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(18.dp))
        Text(
            "这类文件没法在线打开，下载到手机上用别的应用看。",
            color = Color.White.copy(alpha = 0.55f),
            style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(18.dp))
        // Runs the same save flow as the top-bar button.
        Button(onClick = onSave) { AttachmentViewerSaveLabel() }
    }
}

/**
 * Placeholder shown while a media cache file is still null, with the given text under a warning
 * icon.
 */
@Composable
private fun MediaPending(text: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Filled.WarningAmber, null, modifier = Modifier.size(28.dp), tint = Color.White.copy(alpha = 0.5f))
        Spacer(Modifier.height(8.dp))
        Text(text, color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The type flags are tested before the MIME prefix, so a text/ attachment that also has a media
 * flag gets the media icon.
 */
private fun iconFor(a: Attachment): ImageVector = when {
    a.isVideo -> Icons.Filled.Movie
    a.isAudio -> Icons.Filled.MusicNote
    a.isImage -> Icons.Filled.Image
    a.mime.startsWith("text/") -> Icons.Filled.Description
    else -> Icons.Filled.InsertDriveFile
}

/**
 * Formats milliseconds as minutes and zero-padded seconds, dropping partial seconds: 125000 gives
 * s = 125, m = 2, ss = 5, so "2:05"; zero or negative shows the unknown placeholder.
 */
private fun msText(ms: Int): String {
    if (ms <= 0) return "--:--"
    val s = ms / 1000; val m = s / 60; val ss = s % 60
    return "%d:%02d".format(m, ss)
}

/**
 * Top-bar download icon, tinted white for the black background.
 */
@Composable
private fun AttachmentViewerSaveIcon() = Icon(Icons.Filled.Download, contentDescription = "下载", tint = Color.White)

/**
 * Top-bar close icon, tinted white for the black background.
 */
@Composable
private fun AttachmentViewerCloseIcon() = Icon(Icons.Filled.Close, contentDescription = "关闭", tint = Color.White)

/**
 * Label for the file pane's save button.
 */
@Composable
private fun AttachmentViewerSaveLabel() = Text("下载到手机")
