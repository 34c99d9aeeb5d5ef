package org.belnelor.kick.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import org.belnelor.kick.data.Attachment

/** 附件的临时文件目录（cacheDir 下），播放视频 / 音频时用。 */
private fun attachCacheDir(context: Context) = File(context.cacheDir, "attach").apply { mkdirs() }

private fun dataUrlBytes(dataUrl: String): ByteArray {
    require(dataUrl.startsWith("data:")) { "附件不是内嵌数据" }
    return Base64.decode(dataUrl.substringAfter(","), Base64.DEFAULT)
}

/**
 * 读挑好的文件：名字、类型经 ContentResolver，内容转成 data URL。
 * 图片按长边 1280 px 缩放，再以 [imageQuality] 压成 JPEG。
 */
fun uriToAttachment(context: Context, uri: Uri, imageQuality: Int): Result<Attachment> = runCatching {
    val cr = context.contentResolver
    val name = cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: uri.lastPathSegment.orEmpty()
    var mime = cr.getType(uri) ?: "application/octet-stream"
    var bytes = requireNotNull(cr.openInputStream(uri)) { "这个文件读不了" }.use { it.readBytes() }
    if (mime.startsWith("image/")) BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { bmp ->
        val scale = 1280f / maxOf(bmp.width, bmp.height)
        val out = if (scale < 1f) Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true) else bmp
        bytes = ByteArrayOutputStream().also { out.compress(Bitmap.CompressFormat.JPEG, imageQuality, it) }.toByteArray()
        mime = "image/jpeg"
    }
    val type = listOf("image", "video", "audio").firstOrNull { mime.startsWith("$it/") } ?: "file"
    Attachment(type, name, mime, bytes.size.toLong(), "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP))
}

/** 把附件的 data URL 写进缓存目录，返回本地文件。 */
fun dataUrlToCacheFile(context: Context, attachment: Attachment): Result<File> = runCatching {
    File(attachCacheDir(context), "${attachment.data.hashCode().toUInt()}_${attachment.saveName}")
        .apply { writeBytes(dataUrlBytes(attachment.data)) }
}

/** 把 data URL 的内容写到用户选的文档 [uri]。 */
fun saveDataUrlToUri(context: Context, uri: Uri, dataUrl: String): Result<Unit> = runCatching {
    requireNotNull(context.contentResolver.openOutputStream(uri)) { "无法写入" }.use { it.write(dataUrlBytes(dataUrl)) }
}

/** 清掉一小时前的附件临时文件；刚写出、可能正在播放的留着。 */
fun pruneAttachCache(context: Context) {
    val cutoff = System.currentTimeMillis() - 60 * 60 * 1000L
    attachCacheDir(context).listFiles()?.filter { it.lastModified() < cutoff }?.forEach { it.delete() }
}
