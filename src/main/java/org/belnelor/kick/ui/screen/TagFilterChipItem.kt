/*
 * Draws one selectable chip for each tag in a lazy list and keeps a single shared tag filter in
 * step with it. The class holds the tag list and a MutableState with the selected tag id, where
 * null means no filter. Each call to invoke reads the tag at the given index and compares its id
 * with that state to decide whether the chip is selected. The chip's click handler then writes the
 * new id, or null, back into the state.
 */
package org.belnelor.kick.ui.screen

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import org.belnelor.kick.data.Tag
import org.belnelor.kick.ui.component.tagIcon

/**
 * Renders a single [FilterChip] for one tag of the tag filter lazy list.
 */
internal class TagFilterChipItem(
    private val items: List<Tag>,
    private val tagFilter: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val tag = items[index]
        val color = parseHexColor(tag.color)
        // Reading the state during composition makes every chip recompose whenever the filter
        // changes.
        val isSelected = tagFilter.value == tag.id
        // The lambda is rebuilt whenever isSelected or the tag changes, so it always acts on the
        // current selection. For example, if the filter is null, tapping tag "a" sets it to "a";
        // after recomposition the rebuilt lambda sees isSelected as true, so a second tap clears
        // the filter to null.
        val onClick = remember(isSelected, tag) { { tagChipOnClick(isSelected, tag, tagFilter) } }
        FilterChip(
            selected = isSelected,
            onClick = onClick,
            label = { TagLabel(tag) },
            leadingIcon = { TagSelectedIcon(isSelected, tag, color) },
            colors = FilterChipDefaults.filterChipColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                labelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                selectedContainerColor = MaterialTheme.colorScheme.primary,
                selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
            ),
        )
    }
}

@Composable
private fun TagLabel(tag: Tag) = Text(tag.name)

// 选中时打勾，否则是标签自己的图标和颜色。
@Composable
private fun TagSelectedIcon(isSelected: Boolean, tag: Tag, color: Color) = Icon(
    if (isSelected) Icons.Filled.Check else tagIcon(tag.icon), null, Modifier.size(18.dp),
    tint = if (isSelected) MaterialTheme.colorScheme.onPrimary else color,
)

// 再点一次已选中的标签就取消过滤。
private fun tagChipOnClick(isSelected: Boolean, tag: Tag, tagFilter: MutableState<String?>) {
    tagFilter.value = if (isSelected) null else tag.id
}
