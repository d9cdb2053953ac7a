package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.TransitionState
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.shaders.EffectVisibility
import com.android.studio.ml.bot.ui.compose.shaders.geminiGradientSweep
import org.jetbrains.jewel.foundation.Stroke
import org.jetbrains.jewel.foundation.modifier.border

/**
 * A composable container that wraps [content] with a rotating "Gemini" style gradient border that
 * is always visible. This variant uses a fixed `Visible` state internally and no visibility
 * transition; the gradient still animates its rotation.
 *
 * @param cornerRadius The [Dp] value for the corner radius of the border container.
 * @param modifier A [Modifier] to be applied to the container [Box].
 * @param effectBorderWidth The [Dp] width of the glowing border when visible (default: 4.dp).
 * @param effectRotationDurationMillis The duration in milliseconds for one full rotation of the
 * gradient (default: 1500ms).
 * @param applySafePadding Whether to apply a 1.dp safe padding to the border (default: true).
 * @param content The composable content to be wrapped by the container.
 */
@Composable
public fun AnimatedGeminiGradientBorderContainer(
  cornerRadius: Dp,
  modifier: Modifier = Modifier,
  effectBorderWidth: Dp = 4.dp,
  effectRotationDurationMillis: Int = 1500,
  applySafePadding: Boolean = true,
  content: @Composable () -> Unit,
) {
  // The state is always Visible and the duration is 0, so the border is shown at once and never
  // hides.
  val effectVisibility = remember { MutableTransitionState(EffectVisibility.Visible) }
  AnimatedGeminiGradientBorderContainer(
    effectVisibility = effectVisibility,
    cornerRadius = cornerRadius,
    modifier = modifier,
    effectBorderWidth = effectBorderWidth,
    effectRotationDurationMillis = effectRotationDurationMillis,
    effectTransitionDurationMillis = 0,
    applySafePadding = applySafePadding,
    content = content,
  )
}

/**
 * A composable container that wraps [content] with an animated, glowing "Gemini" style gradient
 * border. The border's width and opacity are animated based on [effectVisibility], and the
 * gradient performs a continuous rotation.
 *
 * @param effectVisibility The [TransitionState] controlling the visibility of the animated border
 * effect.
 * @param cornerRadius The [Dp] value for the corner radius of the border container.
 * @param modifier A [Modifier] to be applied to the container [Box].
 * @param effectBorderWidth The [Dp] width of the glowing border when visible (default: 4.dp).
 * @param effectRotationDurationMillis The duration in milliseconds for one full rotation of the
 * gradient (default: 1500ms).
 * @param effectTransitionDurationMillis The duration in milliseconds for the border visibility
 * transition (default: 150ms).
 * @param applySafePadding Whether to apply a 1.dp safe padding to the border (default: true).
 * @param content The composable content to be wrapped by the container.
 */
@Composable
public fun AnimatedGeminiGradientBorderContainer(
  effectVisibility: TransitionState<EffectVisibility>,
  cornerRadius: Dp,
  modifier: Modifier = Modifier,
  effectBorderWidth: Dp = 4.dp,
  effectRotationDurationMillis: Int = 1500,
  effectTransitionDurationMillis: Int = 150,
  applySafePadding: Boolean = true,
  content: @Composable () -> Unit,
) {
  // Movable content keeps the content's composition state when it moves between the plain Box and
  // the bordered Box as the border appears or disappears. A new content lambda starts a fresh
  // movable content.
  val movableContent = remember(content) { movableContentOf { content() } }

  val transition =
    rememberTransition(
      effectVisibility,
      label = "Gemini gradient border state transition",
    )
  val borderWidth by
    transition.animateDp(
      transitionSpec = { tween(durationMillis = effectTransitionDurationMillis) },
      label = "Gemini gradient border width",
    ) {
      // The stroke starts 1.dp inside the bounds because of the safe padding, so 1.dp is added to
      // keep the outer edge at effectBorderWidth. For example, 4.dp becomes a 5.dp stroke.
      val effectWidthWithSafePadding = if (applySafePadding) effectBorderWidth + 1.dp else effectBorderWidth
      if (it == EffectVisibility.Visible) effectWidthWithSafePadding else 0.dp
    }
  val borderAlpha by
    transition.animateFloat(
      transitionSpec = { tween(durationMillis = effectTransitionDurationMillis) },
      label = "Gemini gradient border alpha",
    ) {
      if (it == EffectVisibility.Visible) 1f else 0f
    }

  // The border stays composed while fading out and is removed only once both the current and
  // target states are Invisible.
  val showBorder =
    !(effectVisibility.currentState == EffectVisibility.Invisible &&
      effectVisibility.targetState == EffectVisibility.Invisible)

  // Returning early here skips the infinite rotation transition, so it only runs while the border
  // is shown.
  if (!showBorder) {
    Box(modifier = modifier) { movableContent() }
    return
  }

  val infiniteTransition = rememberInfiniteTransition("Gemini gradient border rotation")
  // Linear easing gives a constant rotation speed, and the offset wraps from 1 back to 0 each
  // cycle.
  val rotationOffset by
    infiniteTransition.animateFloat(
      initialValue = 0f,
      targetValue = 1f,
      animationSpec = infiniteRepeatable(tween(effectRotationDurationMillis, easing = LinearEasing)),
    )
  // The brush is rebuilt on every frame, because rotationOffset changes on every frame.
  val borderBrush = remember(rotationOffset) { Brush.geminiGradientSweep(rotationOffset) }

  // The radius shrinks by the same 1.dp inset so the curve follows the container's corners. For
  // example, 8.dp becomes 7.dp.
  val shape = remember(cornerRadius, applySafePadding) { RoundedCornerShape(if (applySafePadding) cornerRadius - 1.dp else cornerRadius) }
  Box(modifier = modifier) {
    // matchParentSize sizes this Box to the content without affecting layout. Declaring it before
    // the content draws the content on top.
    Box(
      modifier =
        Modifier
          .matchParentSize()
          .let {
            if (applySafePadding) {
              it.padding(1.dp) // Inset the border by the safe padding
            } else {
              it
            }
          }.alpha(borderAlpha)
          .border(
            alignment = Stroke.Alignment.Outside,
            width = borderWidth,
            brush = borderBrush,
            shape = shape,
          ),
    )
    movableContent()
  }
}
