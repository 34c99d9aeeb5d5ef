/*
 * Models one attachment that can be read from and written to JSON, and derives display values from
 * its type, mime, size and content fields. Either the declared type or a mime prefix is enough for
 * a kind check, and image is tested first in kindLabel and coverData.
 */
package org.belnelor.kick.data

import java.util.Locale

import org.json.JSONObject

/**
 * 帖子/评论/聊天里的一个附件。
 * data 是附件内容，thumb 是可选的缩略图封面。
 */
data class Attachment(
    val type: String = "file",
    val name: String = "",
    val mime: String = "",
    val size: Long = 0L,
    val data: String = "",
    val thumb: String = ""
) {
    /**
     * Either test is enough, so an attachment typed file with mime image/png still counts as an
     * image.
     */
    val isImage: Boolean get() = type == "image" || mime.startsWith("image/")
    val isVideo: Boolean get() = type == "video" || mime.startsWith("video/")
    val isAudio: Boolean get() = type == "audio" || mime.startsWith("audio/")
    val isPreviewable: Boolean get() = isImage || isVideo || isAudio

    /** 列表/气泡里显示的类型标签（图片 / 视频 / 音频 / 文件）。 */
    val kindLabel: String
        get() = when {
            isImage -> "图片"
            isVideo -> "视频"
            isAudio -> "音频"
            else -> "文件"
        }

    /** 图片用自身，其余有缩略图时用缩略图封面，否则没有。 */
    val coverData: String?
        get() = when {
            isImage -> data
            thumb.isNotBlank() -> thumb
            else -> null
        }

    val sizeText: String
        get() = when {
            size <= 0L -> ""
            size < 1024 -> "$size B"
            // Integer division truncates, so 1536 bytes shows as 1 KB, while 1572864 bytes reaches
            // the MB branch as 1.5 MB.
            size < 1024 * 1024 -> "${size / 1024} KB"
            else -> String.format(Locale.ROOT, "%.1f MB", size / (1024.0 * 1024.0))
        }

    val saveName: String get() = name.ifBlank { "attachment" }

    /** data 与 thumb 的字符总量。 */
    val budgetChars: Int get() = data.length + thumb.length

    companion object {
        /**
         * Keys that are missing give empty strings, size 0 and type file.
         */
        fun from(o: JSONObject) = Attachment(
            type = o.optString("type", "file"),
            name = o.optString("name"),
            mime = o.optString("mime"),
            size = o.optLong("size", 0L),
            // data 为空时改读 dataUrl 字段。
            data = o.optString("data").ifBlank { o.optString("dataUrl") },
            thumb = o.optString("thumb")
        )

        /**
         * The content is always written under the data key and never under dataUrl, so from reads
         * it back on its first lookup.
         */
        fun toJson(a: Attachment): JSONObject = JSONObject()
            .put("type", a.type).put("name", a.name).put("mime", a.mime)
            .put("size", a.size).put("data", a.data).put("thumb", a.thumb)
    }
}
