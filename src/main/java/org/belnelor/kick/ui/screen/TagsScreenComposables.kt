/*
 * Supplies the fixed pieces of a tags screen as composable lambdas: the top bar title and back
 * arrow, a labeled add action for new tags, a flat card stating tag rules, edit and delete row
 * icons, and the button labels for delete-confirm and edit dialogs. Screen code passes these
 * values into Material slots, and none of them read or change state.
 */
package org.belnelor.kick.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.belnelor.kick.ui.component.IconNote
import org.belnelor.kick.ui.component.SectionLabel

/**
 * Each member is a val set once when the object is first used, so every composition receives the
 * same lambda instance.
 */
internal object TagsScreenComposables {
    // Top bar title
    internal val titleText: @Composable () -> Unit = {
        Text("标签")
    }

    // Top bar back navigation icon
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }

    /**
     * Paired with newTagFabIcon, whose contentDescription is null, so this text is what
     * accessibility services announce for the action.
     */
    internal val newTagFabText: @Composable () -> Unit = {
        Text("新建标签")
    }

    internal val newTagFabIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Add, contentDescription = null)
    }

    // Content of the rules card
    internal val rulesCardContent: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(18.dp)) {
            SectionLabel("标签规则")
            // These notes only display the rules; nothing in this object enforces ownership, the
            // 20-character limit or the handling of duplicate names.
            IconNote(text = "谁都能建标签；自己建的能改名、能换图标颜色、能删。")
            IconNote(text = "管理员能改所有人的。名字最多 20 个字，重名不会建出第二个。")
        }
    }

    // Flat card explaining who may create and edit tags
    internal val rulesCardItem: @Composable LazyItemScope.() -> Unit = {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.extraLarge,
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerLow
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            content = rulesCardContent
        )
    }

    /**
     * The RowScope receiver fits button content slots, and the error color marks this as the
     * destructive choice.
     */
    internal val deleteConfirmText: @Composable RowScope.() -> Unit = {
        Text("删除", color = MaterialTheme.colorScheme.error)
    }

    internal val deleteCancelText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /**
     * Both row icons are 18.dp; editIcon uses the muted onSurfaceVariant tint while deleteIcon
     * uses the error color.
     */
    internal val editIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = "编辑",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Delete,
            contentDescription = "删除",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }

    /**
     * Save and cancel labels for the edit dialog, again shaped as RowScope lambdas for button
     * slots.
     */
    internal val saveText: @Composable RowScope.() -> Unit = {
        Text("保存")
    }

    internal val editCancelText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
}
