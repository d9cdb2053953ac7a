/*
 * Modifier that lets content change height smoothly. Each layout pass measures the content at its
 * real size, and an Animatable remembered across passes moves the reported height toward that size
 * while the width is reported at once. Clipping hides content that overflows the height shown in
 * the middle of an animation.
 */
package com.android.studio.ml.bot.ui.compose.modifiers

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.constrainHeight
import kotlinx.coroutines.launch

/**
 * Animates the height of the content when it changes (the width follows at once), placing the content at [alignment]
 * within the animated height and clipping what is outside it.
 */
fun Modifier.animateContentHeight(
  animationSpec: FiniteAnimationSpec<Int> = spring(),
  alignment: Alignment = Alignment.TopStart,
): Modifier = composed {
  val scope = rememberCoroutineScope()
  // Created lazily at the first measure, so it starts at the content's own height and nothing
  // animates when the content first appears.
  val height = remember { mutableStateOf<Animatable<Int, AnimationVector1D>?>(null) }
  clipToBounds().layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    val animatable = height.value ?: Animatable(placeable.height, Int.VectorConverter).also { height.value = it }
    // Comparing with targetValue rather than value starts one animation per new height instead of
    // a new one on every frame.
    if (animatable.targetValue != placeable.height) {
      scope.launch { animatable.animateTo(placeable.height, animationSpec) }
    }
    // With tight parent constraints the shown height is clamped, e.g. a 0 to 100 px range keeps an
    // animated 140 at 100.
    val shown = constraints.constrainHeight(animatable.value)
    layout(placeable.width, shown) {
      val offset = alignment.align(IntSize(placeable.width, placeable.height), IntSize(placeable.width, shown), layoutDirection)
      placeable.place(offset)
    }
  }
}
