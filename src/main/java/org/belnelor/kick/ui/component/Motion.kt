/*
 * Spring-driven float animations are applied through `graphicsLayer`, so scaling, fading and
 * sliding change only how things are drawn and never their layout size. One piece is a clickable
 * card that shrinks while pressed. Another is a modifier that fades and lifts list items in with a
 * staggered start. The third is a scale pop for selected items.
 */
package org.belnelor.kick.ui.component

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun PressableCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = MaterialTheme.shapes.large,
    containerColor: Color = MaterialTheme.colorScheme.surfaceContainerLow,
    contentColor: Color = MaterialTheme.colorScheme.onSurface,
    elevation: Dp = 1.dp,
    borderColor: Color? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Remembering the source keeps one instance across recompositions, so the Card reports its
    // press interactions to the same source this function reads.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // Pressing targets 0.975. The low damping ratio makes the card overshoot past 1 briefly on
    // release.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.975f else 1f,
        animationSpec = spring(dampingRatio = 0.42f, stiffness = Spring.StiffnessMediumLow),
        label = "pressScale",
    )
    Card(
        onClick = onClick,
        interactionSource = source,
        modifier = modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .then(if (borderColor != null) Modifier.border(1.dp, borderColor, shape) else Modifier),
        shape = shape,
        colors = CardDefaults.cardColors(
            containerColor = containerColor,
            contentColor = contentColor,
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = if (pressed) 0.dp else elevation,
        ),
        content = content,
    )
}

@Composable
fun Modifier.enterFromBottom(index: Int, perItemMillis: Long = 45L): Modifier {
    val shown = remember { mutableStateOf(false) }
    // Staggered reveal: each item waits proportionally to its (capped) position
    LaunchedEffect(Unit) {
        // Clamping the index to 0..12 bounds the wait. With the default 45 ms, index 20 waits 540
        // ms and a negative index waits 0. Because the effect is keyed on Unit, a later index
        // change does not restart it.
        delay((index.coerceIn(0, 12)) * perItemMillis)
        shown.value = true
    }
    val progress by animateFloatAsState(
        targetValue = if (shown.value) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.72f, stiffness = Spring.StiffnessMediumLow),
        label = "enterFromBottom",
    )
    return graphicsLayer {
        alpha = progress
        // At progress 0.5 the item is half transparent and sits 15 dp below its place.
        translationY = (1f - progress) * 30.dp.toPx()
    }
}

@Composable
fun selectedPop(selected: Boolean): Modifier {
    val scale by animateFloatAsState(
        targetValue = if (selected) 1.06f else 1f,
        animationSpec = spring(dampingRatio = 0.36f, stiffness = Spring.StiffnessMedium),
        label = "selectedPop",
    )
    // This returns a new Modifier rather than extending a receiver, so callers must chain it
    // themselves.
    return Modifier.graphicsLayer { scaleX = scale; scaleY = scale }
}
