package org.belnelor.kick.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Caches Compose lambdas for [CreatePostScreen].
 */
object CreatePostScreenComposables {
    /**
     * Cached [Composable] lambda for the title text.
     */
    internal val titleText: @Composable () -> Unit = {
        Text("SkyArg Forum")
    }

    /**
     * Cached [Composable] lambda for the back icon.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
        )
    }

    /**
     * Cached [Composable] lambda for the centered edit-note icon.
     */
    internal val headerIcon: @Composable () -> Unit = {
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.Center,
        ) {
            // The null contentDescription marks this icon as decorative, so accessibility services
            // skip it. Any meaning it carries must come from nearby text. The tint is read from
            // MaterialTheme at composition, so it follows theme and dark-mode changes. The Box has
            // no size of its own and wraps the 36dp icon. Alignment.Center only moves the icon
            // when the parent gives the Box a minimum size larger than 36dp.
            Icon(
                imageVector = Icons.Filled.EditNote,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }

    /**
     * Cached [Composable] lambda for a create-tag button label.
     */
    internal val newTagChipLabel: @Composable () -> Unit = {
        Text(
            text = "新建标签",
            style = MaterialTheme.typography.labelMedium,
        )
    }

    /**
     * Cached [Composable] lambda for a create-tag button icon.
     */
    internal val newTagChipIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
    }

    /**
     * Cached [Composable] lambda for a create-tag button label.
     */
    internal val newTagButtonLabel: @Composable () -> Unit = {
        Text(
            text = "新建标签",
            style = MaterialTheme.typography.labelMedium,
        )
    }

    /**
     * Cached [Composable] lambda for a create-tag button icon.
     */
    internal val newTagButtonIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
    }

    /**
     * Cached [Composable] lambda for the attachment picker button content
     * (row of icon + "加文件" label).
     */
    internal val attachFileButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.AttachFile,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text("加文件")
    }

    /**
     * Cached [Composable] lambda for attachment chip remove-button icon.
     */
    internal val removeAttachmentIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "移除",
            modifier = Modifier.size(16.dp),
        )
    }

    /**
     * Cached [Composable] lambda for the "返回首页" button content
     * (icon + "返回首页" label).
     */
    internal val backToHomeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text("返回首页")
    }

    /**
     * Cached [Composable] lambda for the "发布" button content.
     */
    internal val publishButtonText: @Composable RowScope.() -> Unit = {
        Text("发布")
    }

    /**
     * Cached [Composable] lambda for the "再改改" button content.
     */
    internal val keepEditingButtonText: @Composable RowScope.() -> Unit = {
        Text("再改改")
    }

    /**
     * Cached [Composable] lambda for the "确认发布？" text.
     */
    internal val confirmPublishTitle: @Composable () -> Unit = {
        Text("确认发布？")
    }
}
