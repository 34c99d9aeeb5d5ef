package org.belnelor.kick.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.belnelor.kick.core.PaletteId
import org.belnelor.kick.ui.theme.paletteScheme

// Lays out the palette choices in rows of three and draws a small swatch for each;
// a palette whose scheme cannot be built falls back to the current theme colors.
@Composable
private fun PalettePicker(
    selected: PaletteId,
    dark: Boolean,
    customSeed: Long,
    colorfulness: Float,
    onSelect: (PaletteId) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The last chunk holds fewer than three entries when the count is not a multiple of three.
        PaletteId.entries.chunked(3).forEach { rowIds ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                rowIds.forEach { p ->
                    val scheme = remember(p, dark, customSeed, colorfulness) {
                        // Any exception while building the scheme becomes null, and the swatch
                        // then draws from the current theme instead of failing the screen.
                        runCatching { paletteScheme(p, dark, customSeed, colorfulness) }.getOrNull()
                    }
                    // Equal weights give every cell the same width; tapping reports the palette
                    // even when it is already selected.
                    Column(
                        modifier = Modifier.weight(1f).clickable { onSelect(p) },
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The selected swatch gets a 3dp border in its own primary color; the
                        // others get 1dp in the theme's outline variant.
                        Column(
                            modifier = Modifier.fillMaxWidth().height(56.dp)
                                .background(scheme?.surfaceContainerLow ?: MaterialTheme.colorScheme.surfaceContainerLow, RoundedCornerShape(12.dp))
                                .border(if (selected == p) 3.dp else 1.dp, if (selected == p) (scheme?.primary ?: MaterialTheme.colorScheme.primary) else MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(12.dp))
                                .padding(6.dp),
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            Box(Modifier.fillMaxWidth().height(18.dp).background(scheme?.primary ?: MaterialTheme.colorScheme.primary, RoundedCornerShape(6.dp)))
                            Box(Modifier.fillMaxWidth().height(12.dp).background(scheme?.primaryContainer ?: MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(6.dp)))
                        }
                        Spacer(Modifier.height(5.dp))
                        Text(
                            p.shortLabel,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = if (selected == p) FontWeight.Bold else FontWeight.Normal,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                        )
                    }
                }
                // Pads a short last row with weighted spacers so each cell keeps a third of the
                // width; a last row of one cell gets two spacers.
                repeat(3 - rowIds.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
