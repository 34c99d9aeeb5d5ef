/*
 * Shows every tag from the repository in a list, or an empty state when there are none, and
 * handles creating, editing and deleting them through dialogs. Two remembered nullable holders
 * decide which dialog is open: a non-null TagDraft opens the editor, and a non-null Tag opens the
 * delete confirmation. Setting a holder back to null closes its dialog. Confirming either dialog
 * clears its holder first and then launches the save or delete in the screen's coroutine scope.
 * TagRow draws one tag, TagEditorDialog keeps its own name, colour and icon state seeded from its
 * initial arguments, and parseHexColor turns stored hex strings into Compose colours.
 */
package org.belnelor.kick.ui.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.belnelor.kick.data.Tag
import org.belnelor.kick.data.TAG_NAME_MAX
import org.belnelor.kick.data.LocalRepo
import org.belnelor.kick.ui.component.AlwaysLabelField
import org.belnelor.kick.ui.component.EmptyState
import org.belnelor.kick.ui.component.TAG_ICON_IDS
import org.belnelor.kick.ui.component.tagIcon
import org.belnelor.kick.ui.screen.TagsScreenComposables as S

/**
 * The editor falls back to this when it is given a blank colour; it is also the first entry of
 * TAG_COLORS, so the new-tag button starts on the same colour.
 */
const val TAG_DEFAULT_COLOR = "#6750A4"
/**
 * Icon id used when a draft has a blank icon; tagIcon resolves it to the drawn image, both in the
 * editor preview and in each row.
 */
const val TAG_DEFAULT_ICON = "label"

/**
 * Twelve presets that the editor lays out as two rows of six via chunked(6). Selection is matched
 * by exact string equality, so a stored colour with different letter case, or one not in this
 * list, shows no selected border.
 */
private val TAG_COLORS = listOf(
    "#6750A4", "#0B57D0", "#00639B", "#00696D", "#146C2E", "#3F6212",
    "#8B5000", "#8F4C38", "#BA1A1A", "#8E4585", "#5E5E5E", "#3B6939",
)

/** 列出全部标签；能管理的可以改、删，不能管理的上锁。
 *  删之前说明有多少帖子挂着它。 */
@Composable
fun TagsScreen(onBack: () -> Unit, onToast: (String) -> Unit) {
    // repo.tags and repo.posts are read directly while composing, so the list, the empty state and
    // the usage count in the delete dialog all follow whatever the repository currently holds.
    val repo = LocalRepo.current
    // Both dialogs launch their save and delete work here; the scope is tied to this composable,
    // so that work is cancelled if the screen leaves composition. In the editor's onConfirm, the
    // id comes from the draft that opened it, with null for a new tag, which also picks the "新建标签"
    // or "编辑标签" title.
    val scope = rememberCoroutineScope()
    // 编辑中的标签（null = 空闲，非 null = 编辑弹窗开着）
    val draftState = remember { mutableStateOf<TagDraft?>(null) }; var draft by draftState
    // 删除确认目标
    val confirmDeleteState = remember { mutableStateOf<Tag?>(null) }; var confirmDeleteTag by confirmDeleteState

    // The floating button stays present in both branches, so a tag can be created from the empty
    // state too; pressing it replaces any current draft with a fresh one.
    Scaffold(
        topBar = {
            TopAppBar(
                title = S.titleText,
                navigationIcon = { IconButton(onClick = onBack, content = S.backIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = S.newTagFabText,
                icon = S.newTagFabIcon,
                onClick = { draft = TagDraft(null, "", TAG_COLORS.first(), TAG_DEFAULT_ICON) },
            )
        },
    ) { innerPadding ->
        if (repo.tags.isEmpty()) {
            // Chosen only when repo.tags is empty; no rules card is shown in this branch.
            Box(Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.Center) {
                EmptyState(
                    icon = Icons.Filled.Label,
                    title = "还没有标签",
                    body = "标签谁都能建 —— 点右下角那个按钮，挑个图标和颜色、起个名字就行。",
                )
            }
        } else {
            // The 96.dp bottom content padding lets the last row scroll clear of the extended
            // floating button. draftState and confirmDeleteState are passed to each row as the
            // State holders themselves, not their current values, so a row can open the same
            // dialogs this screen renders.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(innerPadding),
                contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // 规则卡：谁能建、谁能改
                item(content = S.rulesCardItem)
                // Each row is keyed by tag id, so its state (such as the button animation) follows
                // the tag when the list changes. Duplicate ids would make LazyColumn throw.
                // repository.canManageTag: admins manage any tag, others only tags they created.
                items(repo.tags.size, ItemsIndexedKey({ _, t -> t.id }, repo.tags), ItemsIndexedContentType(repo.tags)) { i ->
                    TagItemContent(repo.tags, repo, onToast, draftState, confirmDeleteState)(this, i)
                }
            }
        }
    }

    // 新建 / 编辑弹窗
    draft?.let { d ->
        TagEditorDialog(
            title = if (d.id == null) "新建标签" else "编辑标签",
            initialName = d.name,
            initialColor = d.color,
            initialIcon = d.icon,
            onDismiss = { draft = null },
            onConfirm = { name, color, icon ->
                val id = d.id
                draft = null
                scope.launch { saveTagAction(id, repo, name, color, icon, onToast) }
            },
        )
    }

    // 删除确认
    confirmDeleteTag?.let { t ->
        val usedBy = repo.posts.count { t.id in it.tags }
        // usedBy is recalculated on every recomposition, so the warning shows the current count.
        // The state is cleared before deleteTagAction is launched, so the dialog closes at once and does
        // not wait for the removal.
        AlertDialog(
            onDismissRequest = { confirmDeleteTag = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmDeleteTag = null
                    scope.launch { deleteTagAction(repo, t, onToast) }
                }, content = S.deleteConfirmText)
            },
            dismissButton = { TextButton(onClick = { confirmDeleteTag = null }, content = S.deleteCancelText) },
            title = { Text("删掉「${t.name}」？") },
            text = {
                Text(
                    if (usedBy > 0) "有 $usedBy 篇帖子挂着这个标签，删掉之后它们就少了一个标签（帖子本身不会没）。"
                    else "还没有帖子用它，删掉不影响任何内容。"
                )
            },
        )
    }
}

/**
 * A null id marks a new tag, and a non-null id marks an edit of an existing one. The screen keeps
 * the editor open exactly while a draft is held.
 */
data class TagDraft(val id: String?, val name: String, val color: String, val icon: String)

/**
 * postCount and canManage come from the caller; this composable only decides how to draw them and
 * which callback a tap fires.
 */
@Composable
internal fun TagRow(
    tag: Tag, postCount: Int, canManage: Boolean,
    onEdit: () -> Unit, onDelete: () -> Unit, onBlocked: () -> Unit,
) {
    /**
     * Parsed once per composition and shared by the icon background and the icon tint; a bad hex
     * falls back to parseHexColor's default.
     */
    val tagColor = parseHexColor(tag.color)
    /**
     * A tap on the card body only reacts for locked tags, calling onBlocked. For a manageable tag,
     * the card tap does nothing, and editing or deleting goes through the two buttons.
     */
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
        shape = MaterialTheme.shapes.extraLarge,
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        modifier = Modifier.fillMaxWidth().clickable { if (!canManage) onBlocked() },
    ) {
        Row(
            Modifier.padding(start = 14.dp, top = 12.dp, end = 6.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 标签图标块：可管理 = 自色调、上锁 = 中性灰
            Surface(
                modifier = Modifier.size(38.dp),
                shape = RoundedCornerShape(12.dp),
                color = if (canManage) tagColor.copy(alpha = 0.16f) else MaterialTheme.colorScheme.surfaceContainerHighest,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // A manageable tag shows its own icon in its colour; a locked one always shows
                    // the lock, whatever icon it was given.
                    if (canManage) Icon(tagIcon(tag.icon), null, Modifier.size(19.dp), tint = tagColor)
                    else Icon(Icons.Filled.Lock, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.outline)
                }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) takes the width left beside the icon and buttons, so a long name is
            // ellipsized instead of pushing the buttons off the card.
            Column(Modifier.weight(1f)) {
                Text(tag.name, style = MaterialTheme.typography.titleSmall, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(2.dp))
                // For example, postCount 3 with creatorUid "u1" gives "3 篇 · u1 建的", and a blank
                // creatorUid gives "3 篇 · 无创建者记录".
                Text(
                    "$postCount 篇" + if (tag.creatorUid.isNotBlank()) " · ${tag.creatorUid} 建的" else " · 无创建者记录",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // 只有可管理的标签才显示编辑 / 删除按钮
            AnimatedVisibility(visible = canManage, enter = fadeIn(spring()) + scaleIn(spring()), exit = fadeOut(spring())) {
                // These buttons sit inside AnimatedVisibility, so if canManage turns false while
                // the row is shown, they fade out instead of vanishing at once.
                Row(verticalAlignment = Alignment.Top) {
                    IconButton(onClick = onEdit, content = S.editIcon)
                    IconButton(onClick = onDelete, content = S.deleteIcon)
                }
            }
        }
    }
}

/** 标签编辑弹窗：名字、图标网格、十二色预设阵列。 */
@Composable
fun TagEditorDialog(
    title: String, initialName: String, initialColor: String = TAG_DEFAULT_COLOR,
    initialIcon: String = TAG_DEFAULT_ICON,
    onDismiss: () -> Unit, onConfirm: (name: String, color: String, icon: String) -> Unit,
) {
    // remember has no keys, so the initial arguments are read only when the dialog enters
    // composition. The screen nulls its draft on every dismiss and confirm, so each opening starts
    // from the new draft's values.
    var name by remember { mutableStateOf(initialName) }
    // 空的颜色 / 图标换成默认值
    var color by remember { mutableStateOf(initialColor.ifBlank { TAG_DEFAULT_COLOR }) }
    // For example, an initialIcon of "" becomes "label"; a whitespace-only value is treated the
    // same way.
    var icon by remember { mutableStateOf(initialIcon.ifBlank { TAG_DEFAULT_ICON }) }
    // Recomputed from the colour state on every recomposition, so the preview, the selected icon's
    // highlight and its tint switch as soon as a swatch is tapped.
    val curColor = parseHexColor(color)
    // Both the dismiss button and a tap outside the dialog call onDismiss. Confirm sends the
    // trimmed name, and the button stays disabled while the trimmed name is empty, so a name of "
    // " cannot be saved.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            // 内容过高时允许滚动
            Column(
                Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
            ) {
                // 预览（规整的圆角标签）
                Surface(
                    shape = RoundedCornerShape(100),
                    color = curColor.copy(alpha = 0.14f),
                    contentColor = curColor,
                    modifier = Modifier.padding(bottom = 12.dp),
                ) {
                    // The preview mirrors the current choices: the selected icon, the name, and a
                    // pill tinted with the current colour.
                    Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(tagIcon(icon), null, modifier = Modifier.size(15.dp))
                        Spacer(Modifier.width(6.dp))
                        // Shows the trimmed name; if trimming leaves nothing, the placeholder text
                        // is shown instead.
                        Text(name.trim().ifEmpty { "标签预览" }, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Medium)
                    }
                }
                // Any edit that would make the text longer than TAG_NAME_MAX is dropped whole
                // rather than cut, so pasting an over-long string leaves the name unchanged. The
                // counter shows the untrimmed length, spaces included.
                AlwaysLabelField(
                    value = name, onValueChange = { if (it.length <= TAG_NAME_MAX) name = it },
                    label = "标签名", singleLine = true,
                    supportingText = { Text("${name.length} / $TAG_NAME_MAX") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large,
                )
                Spacer(Modifier.height(16.dp))
                Text("图标", style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(8.dp))
                // 图标网格（圆角小按钮，选中 = 色块高亮）
                TAG_ICON_IDS.chunked(6).forEach { row ->
                    Row(Modifier.padding(bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // TAG_ICON_IDS is split into rows of six, so the last row is shorter when
                        // the count is not a multiple of six.
                        row.forEach { id ->
                            val on = id == icon
                            // Tapping a cell sets the icon state, which recomposes the grid and
                            // moves the highlight to the matching id.
                            Surface(
                                modifier = Modifier.size(40.dp).clickable { icon = id },
                                shape = RoundedCornerShape(12.dp),
                                color = if (on) curColor.copy(alpha = 0.18f) else MaterialTheme.colorScheme.surfaceContainerHigh,
                                contentColor = if (on) curColor else MaterialTheme.colorScheme.onSurfaceVariant,
                            ) {
                                // Each cell draws its id through tagIcon, the same lookup the
                                // preview and TagRow use.
                                Box(contentAlignment = Alignment.Center) { Icon(tagIcon(id), null, modifier = Modifier.size(20.dp)) }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text("颜色", style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(8.dp))
                // 调色盘：十二色预设
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The twelve presets are split into two rows of six, spaced 8.dp apart
                    // vertically by the enclosing Column.
                    TAG_COLORS.chunked(6).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // The border is 3.dp only when this hex equals the current colour
                            // string exactly; tapping a swatch stores its hex, which is then
                            // passed on to onConfirm as is.
                            row.forEach { hex ->
                                Box(
                                    modifier = Modifier.size(36.dp)
                                        .background(parseHexColor(hex), RoundedCornerShape(11.dp))
                                        .border(if (hex == color) 3.dp else 0.dp, MaterialTheme.colorScheme.onSurface, RoundedCornerShape(11.dp))
                                        .clickable { color = hex },
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = { onConfirm(name.trim(), color, icon) }, enabled = name.trim().isNotEmpty(), content = S.saveText)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = S.editCancelText) },
    )
}

/** hex 色值 → Compose Color；解析失败兜底主色紫。 */
fun parseHexColor(hex: String): Color = try {
    // android.graphics.Color.parseColor reads forms such as #RRGGBB and #AARRGGBB and throws on
    // anything it cannot parse.
    Color(android.graphics.Color.parseColor(hex))
} catch (_: Throwable) {
    // Catching Throwable means any parse failure, such as an empty string, yields this opaque
    // colour. It is the same value as TAG_DEFAULT_COLOR.
    Color(0xFF6750A4)
}
