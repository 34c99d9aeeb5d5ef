package org.belnelor.kick.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import org.belnelor.kick.data.Tag

/**
 * Renders a single [FilterChip] for one tag of the tag filter lazy list.
 */
internal class TagFilterChipItem(
    private val items: List<Tag>,
    private val tagFilter: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws.
        val tag = items[index]
        val color = parseHexColor(tag.color)
        // Reading tagFilter.value during composition makes this item recompose whenever the filter
        // changes.
        val isSelected = tagFilter.value == tag.id
        // Keyed on isSelected and tag so the click lambda is rebuilt when either changes; a lambda
        // kept across a selection change would pass a stale isSelected.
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
