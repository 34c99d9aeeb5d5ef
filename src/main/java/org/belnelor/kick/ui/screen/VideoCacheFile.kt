/*
 * Uses the same conversion as the audio helper, for video; getOrNull discards the failure's cause,
 * leaving callers only null.
 */
package org.belnelor.kick.ui.screen

import android.content.Context
import java.io.File
import org.belnelor.kick.core.dataUrlToCacheFile
import org.belnelor.kick.data.Attachment

// 把视频附件写入缓存，返回可播放的本地文件；失败返回 null
internal fun videoCacheFile(context: Context, attachment: Attachment): File? {
    return dataUrlToCacheFile(context, attachment).getOrNull()
}
