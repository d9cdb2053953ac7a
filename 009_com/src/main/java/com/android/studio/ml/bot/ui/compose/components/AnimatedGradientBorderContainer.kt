/*
 * Wraps content in a rounded border that switches between a plain one-colour stroke and a rotating
 * gradient stroke, driven by an outside TransitionState of EffectVisibility. One transition
 * animates two widths in opposite directions, so the gradient stroke grows while the plain stroke
 * shrinks over effectTransitionDurationMillis. When the transition is idle and both the current
 * and target states are Invisible, a static branch runs with no infinite animation; otherwise an
 * infinite rotation rebuilds the gradient brush each frame. The content is hosted as movable
 * content, so its state survives the switch between branches.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.animation.core.LinearEasing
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.shaders.EffectVisibility
import com.android.studio.ml.bot.ui.compose.shaders.thinkGradientSweep
import org.jetbrains.jewel.foundation.Stroke
import org.jetbrains.jewel.foundation.modifier.border
import org.jetbrains.jewel.foundation.theme.JewelTheme

@Composable
fun AnimatedGradientBorderContainer(
    effectVisibility: TransitionState<EffectVisibility>,
    cornerRadius: Dp,
    modifier: Modifier = Modifier,
    activeBorderWidth: Dp = 4.dp,
    effectRotationDurationMillis: Int = 1500,
    effectTransitionDurationMillis: Int = 150,
    inactiveBorderWidth: Dp = 1.dp,
    borderColor: Color = JewelTheme.globalColors.borders.normal,
    applySafePadding: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Keeps the content's state when switching between the static and animated branches
    val movableContent = remember(content) { movableContentOf { content() } }

    // Both border widths below read this one transition, so they move in lockstep and always sum
    // toward their end values together.
    val effectTransition = rememberTransition(effectVisibility, label = "Animated gradient border state transition")

    val borderWidth by effectTransition.animateDp(
        transitionSpec = { tween(effectTransitionDurationMillis) },
        label = "Animated gradient border width"
    ) { visibility ->
        when (visibility) {
            // With safe padding the border box is inset by 1.dp, so one extra dp keeps the outside
            // stroke at full width past the container edge; for example, the default 4.dp becomes
            // a 5.dp stroke reaching 4.dp beyond the outer box.
            EffectVisibility.Visible -> if (applySafePadding) activeBorderWidth + 1.dp else activeBorderWidth
            EffectVisibility.Invisible -> 0.dp
        }
    }


    // Mirror of borderWidth: the plain stroke is full only when Invisible and shrinks to 0 as the
    // gradient appears.
    val inactiveAnimatedBorderWidth by effectTransition.animateDp(
        transitionSpec = { tween(effectTransitionDurationMillis) },
        label = "Animated gradient border width"
    ) { visibility ->
        when (visibility) {
            EffectVisibility.Visible -> 0.dp
            EffectVisibility.Invisible -> inactiveBorderWidth
        }
    }

    // The radius shrinks by 1.dp to match the 1.dp inset, because the outside stroke is drawn
    // around the padded box.
    val shape = remember(cornerRadius, applySafePadding) {
        RoundedCornerShape(if (applySafePadding) cornerRadius - 1.dp else cornerRadius)
    }

    // The static branch is taken only once fully settled at Invisible; during a fade-out the
    // target is already Invisible but the transition is running, so the animated branch keeps
    // drawing the shrinking gradient.
    if (!effectTransition.isRunning && effectVisibility.currentState == EffectVisibility.Invisible && effectVisibility.targetState == EffectVisibility.Invisible) {
        Box(modifier = modifier) {
            val innerModifier = if (applySafePadding) Modifier
                .matchParentSize()
                .padding(1.dp)
            else Modifier.matchParentSize()

            // The stroke sits on a separate box matched to the parent's size, so width changes
            // never alter the content's layout, and the content is drawn after it.
            Box(
                modifier = innerModifier
                    .border(Stroke.Alignment.Outside, inactiveAnimatedBorderWidth, borderColor, shape),
            )
            // The same movable content is used in both branches, so Compose moves it instead of
            // recreating it.
            movableContent()
        }
    } else {
        // The infinite transition exists only in this branch, so no frames are scheduled while
        // idle.
        val rotationTransition = rememberInfiniteTransition(label = "Animated gradient border rotation")
        // The offset runs linearly from 0 to 1 each period and restarts; with 1500 ms, at 750 ms
        // it is 0.5.
        val rotationOffset by rotationTransition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(effectRotationDurationMillis, easing = LinearEasing),
            ),
        )

        val isDark = JewelTheme.isDark
        // Keyed on rotationOffset, so a new brush is built on every animation frame.
        val borderBrush = remember(rotationOffset, isDark) {
            Brush.thinkGradientSweep(isDark, rotationOffset)
        }

        Box(modifier = modifier) {
            val innerModifier = if (applySafePadding) Modifier
                .matchParentSize()
                .padding(1.dp)
            else Modifier.matchParentSize()

            // The plain stroke is drawn first and the gradient over it with the same shape, so
            // both show at partial widths during the cross-fade.
            Box(
                modifier = innerModifier
                    .border(Stroke.Alignment.Outside, inactiveAnimatedBorderWidth, borderColor, shape)
                    .border(Stroke.Alignment.Outside, borderWidth, borderBrush, shape),
            )
            movableContent()
        }
    }
}
