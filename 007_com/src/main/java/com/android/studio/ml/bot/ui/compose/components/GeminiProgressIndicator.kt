/*
 * Draws the bot avatar and, while work is in progress, a spinning gradient arc around it. The
 * public composable turns the boolean flag into a four-state machine with one-second holds. The
 * private overload maps each state to a shrunken icon, a half-turn rotation and a fading ring. The
 * ring composable runs two infinite keyframe animations whose values reach the drawing helpers on
 * every frame. Those helpers shift the start angle for the stroke cap, then inset the arc by half
 * the stroke so it stays inside the canvas.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import icons.SmlIconsCompose
import kotlinx.coroutines.delay
import kotlin.math.max
import kotlin.math.min
import org.jetbrains.jewel.ui.component.Icon

/**
 * Side length of the square box, in dp.
 */
private const val DEFAULT_SIZE_DP = 28
/**
 * Amount taken off the icon's width and height in every state except Idle.
 */
private const val AVATAR_PADDING_DP = 8

/**
 * Renders the Gemini avatar, adding a circular progress indicator when [inProgress] is `true`.
 *
 * This composable manages the state transitions between "in progress" and "not in progress".
 * It waits one second before settling into the running or idle state
 * to prevent the animation from feeling abrupt or "jumpy".
 *
 * @param inProgress Whether an operation is currently in progress.
 * @param modifier The modifier to be applied to the layout.
 */
@Composable
fun GeminiIconWithProgressIndicator(inProgress: Boolean, modifier: Modifier = Modifier) {
    // Remembered across recompositions and starting at Idle, so the first composition with
    // inProgress true still passes through Initial.
    var currentState by remember { mutableStateOf(GeneratingState.Idle) }

    // Update the internal state based on the `inProgress` flag.
    LaunchedEffect(inProgress, currentState) {
        // Because currentState is a key, each assignment relaunches this effect, so the machine
        // advances one step per run. A change of inProgress during a delay cancels the pending
        // step. For example, with inProgress true the state goes from Idle to Initial, then after
        // 1000 ms to Running; if the flag drops during that wait, the state becomes Finishing
        // instead.
        currentState =
            when (currentState) {
                GeneratingState.Idle -> if (inProgress) GeneratingState.Initial else GeneratingState.Idle
                GeneratingState.Initial -> if (inProgress) {
                    delay(1000)
                    GeneratingState.Running
                } else {
                    GeneratingState.Finishing
                }
                // Assigning the same Running value leaves the state unchanged, so the effect does
                // not relaunch and waits for inProgress to change.
                GeneratingState.Running -> if (inProgress) GeneratingState.Running else GeneratingState.Finishing
                // Going back to Initial rather than straight to Running repeats the one-second
                // hold and the half-turn.
                GeneratingState.Finishing -> if (inProgress) GeneratingState.Initial else {
                    delay(1000)
                    GeneratingState.Idle
                }
            }
    }

    // Resolves to the private overload because the argument is a GeneratingState rather than a
    // Boolean.
    GeminiIconWithProgressIndicator(currentState, modifier)
}

// region internal
/**
 * Internal composable that displays the Gemini icon with a circular progress indicator. On entering the
 * [GeneratingState.Initial] state, we start a manual rotation to 180 degrees.
 *
 * @param state The current [GeneratingState] of the progress indicator.
 * @param modifier The modifier to be applied to the layout.
 */
@Composable
private fun GeminiIconWithProgressIndicator(state: GeneratingState, modifier: Modifier = Modifier) {
    val transition = updateTransition(state)

    // Animates between 0 dp (Idle) and 8 dp (every other state) with a default tween whenever the
    // state changes.
    val avatarPadding by
    transition.animateDp(
        transitionSpec = { tween() },
        label = "avatarPadding",
    ) {
        if (it == GeneratingState.Idle) 0.dp else AVATAR_PADDING_DP.dp
    }

    // Rotation in degrees, remembered so a running animation keeps its value across
    // recompositions.
    val manualRotation = remember { Animatable(0f) }

    // A new state cancels any in-flight animateTo. Running and Finishing leave the rotation where
    // it stopped, normally 180. On Idle it finishes the turn to 360, which looks the same as 0, so
    // snapping back is invisible.
    LaunchedEffect(state) {
        if (state == GeneratingState.Initial) {
            // Animate to 180 degrees
            manualRotation.animateTo(180f, animationSpec = tween(667))
        } else if (state == GeneratingState.Idle && manualRotation.value > 0f) {
            // Continue to 360 degrees smoothly
            manualRotation.animateTo(360f, animationSpec = tween(333))
            // Return to 0 instantly to avoid visual jumps
            manualRotation.snapTo(0f)
        }
    }

    Box(
        modifier =
        modifier.size(DEFAULT_SIZE_DP.dp, DEFAULT_SIZE_DP.dp).semantics(mergeDescendants = true) {
            // Only non-Idle states report indeterminate progress, merged with the icon into one
            // accessibility node.
            if (state != GeneratingState.Idle) {
                progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate
            }
        },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            key = SmlIconsCompose.botAvatar,
            contentDescription = null,
            modifier =
            Modifier.fillMaxSize().graphicsLayer {
                rotationZ = manualRotation.value
                // Shrinks the icon by the padding. For example, at density 1 a 28 px box with 8 dp
                // of padding gives (28 − 8) / 28 ≈ 0.71.
                scaleX = (this.size.width - avatarPadding.toPx()) / this.size.width
                scaleY = (this.size.height - avatarPadding.toPx()) / this.size.height
            },
        )

        // Driven by the same transition, so the ring fades in or out together with the padding
        // change.
        transition.AnimatedVisibility(
            visible = { it != GeneratingState.Idle },
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            GeminiCircularProgressIndicator(modifier = Modifier.fillMaxSize())
        }
    }
}
// endregion internal

private const val SHORT_CYCLE_DURATION_MILLIS = 1000
private const val LONG_CYCLE_DURATION_MILLIS = 2000
/**
 * One keyframe cycle; both animations below share it.
 */
private const val TOTAL_CYCLE_DURATION_MILLIS = 3000
/**
 * Target value of the base-angle animation. The cycle ends on a whole number of turns, so
 * restarting at 0 causes no visible jump.
 */
private const val TOTAL_LOOP_ANGLE_DEGREES = 1440f
private const val ROTATION_DURATION_MILLIS = 1000 // 1 second
/**
 * drawArc measures 0° at the positive x axis and turns clockwise, so −90° puts the start at the
 * top.
 */
private const val START_ANGLE_OFFSET_DEGREES = -90f // Start from the top

/**
 * Applied to every keyframe segment, so each turn speeds up and then slows down.
 */
private val CircularEasing = CubicBezierEasing(0.4f, 0f, 0.2f, 1f)

/** Gemini circular progress indicator animation. */
@Composable
private fun GeminiCircularProgressIndicator(modifier: Modifier = Modifier) {
    val strokeWidth = 2.dp
    // Converted with the current density; round caps make the arc ends rounded.
    val stroke =
        with(LocalDensity.current) {
            Stroke(width = strokeWidth.toPx(), cap = StrokeCap.Round)
        }

    // Built once per composition instance instead of on every recomposition.
    val gradientBrush =
        remember {
            CssGradientBrush(
                -50.0,
                listOf(Color(0xFF3186FF), Color(0xFF346BF1), Color(0xFF4FA0FF)),
                listOf(0.0f, 0.45f, 0.95f),
            )
        }

    val transition =
        rememberInfiniteTransition(label = "Gemini Circular Progress Indicator Transition ")
    val baseAngle by
    transition.animateFloat(
        initialValue = 0f,
        targetValue = TOTAL_LOOP_ANGLE_DEGREES,
        animationSpec =
        infiniteRepeatable(
            animation =
            keyframes<Float> {
                durationMillis = TOTAL_CYCLE_DURATION_MILLIS
                0f at 0 using CircularEasing
                // Adds one full eased turn per second.
                360f at SHORT_CYCLE_DURATION_MILLIS using CircularEasing
                720f at LONG_CYCLE_DURATION_MILLIS using CircularEasing
                1080f at TOTAL_CYCLE_DURATION_MILLIS using CircularEasing
                1440f at TOTAL_CYCLE_DURATION_MILLIS using CircularEasing
            }
        ),
    )

    // Sweep length of the arc. It grows from 5° to 256° while the base angle turns and shrinks
    // back on the next turn, so the arc appears to chase its tail.
    val angleOffset by
    transition.animateFloat(
        initialValue = 5f,
        targetValue = 5f,
        animationSpec =
        infiniteRepeatable(
            animation =
            keyframes<Float> {
                durationMillis = TOTAL_CYCLE_DURATION_MILLIS
                5f at 0 using CircularEasing
                256f at SHORT_CYCLE_DURATION_MILLIS using CircularEasing
                5f at LONG_CYCLE_DURATION_MILLIS using CircularEasing
                256f at TOTAL_CYCLE_DURATION_MILLIS using CircularEasing
                5f at TOTAL_CYCLE_DURATION_MILLIS using CircularEasing
            }
        ),
    )

    // Reads both animated values inside the draw lambda, so every frame redraws the arc.
    Canvas(modifier = modifier) {
        drawIndeterminateCircularIndicator(
            startAngle = baseAngle + START_ANGLE_OFFSET_DEGREES,
            brush = gradientBrush,
            sweep = angleOffset,
            stroke = stroke,
        )
    }
}

/**
 * Insets the arc by half the stroke so the stroke's outer edge touches the canvas edge. The square
 * is sized from the width alone. For example, a 28 px width with a 2 px stroke gives a 26 px arc
 * at (1, 1).
 */
private fun DrawScope.drawCircularIndicator(
    startAngle: Float,
    sweep: Float,
    brush: Brush,
    stroke: Stroke,
) {
    val diameterOffset = stroke.width / 2
    val arcDimen = size.width - 2 * diameterOffset
    drawArc(
        brush = brush,
        startAngle = startAngle,
        sweepAngle = sweep,
        useCenter = false,
        topLeft = Offset(diameterOffset, diameterOffset),
        size = Size(arcDimen, arcDimen),
        style = stroke,
    )
}

private fun DrawScope.drawIndeterminateCircularIndicator(
    startAngle: Float,
    brush: Brush,
    sweep: Float,
    stroke: Stroke,
) {
    val strokeWidthPx = stroke.width
    // Uses the shorter side, so a non-square canvas still gives a circle that fits.
    val diameterPx = min(size.width, size.height)
    val radiusPx = diameterPx / 2f - strokeWidthPx / 2f
    // Skips drawing when the stroke is too wide for the canvas to leave a positive radius.
    if (radiusPx <= 0f) {
        return
    }
    // Rounded or square caps extend past the arc ends, so shift the start by the cap's angular length.
    val strokeCapOffset =
        if (stroke.cap != StrokeCap.Butt && strokeWidthPx > 0f) {
            val capExtensionLength = strokeWidthPx / 2f
            // Converts the cap's length along the arc into an angle (arc length / radius). For
            // example, a 2 px stroke with a 28 px diameter gives a radius of 13, and 1 / 13 rad ≈
            // 4.4°.
            val angleRadians = (capExtensionLength / radiusPx).toDouble()
            Math.toDegrees(angleRadians).toFloat()
        } else {
            0f
        }
    val adjustedStartAngle = startAngle + strokeCapOffset
    // Floors the sweep at 0.1° so a zero or negative value still draws a small capped dot instead
    // of nothing or a reversed arc.
    val adjustedSweep = max(sweep, 0.1f)
    drawCircularIndicator(adjustedStartAngle, adjustedSweep, brush, stroke)
}
