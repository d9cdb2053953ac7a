/*
 * Turns pointer input into hover updates by adding the vertical scroll offset to move and enter
 * positions and passing them to handleHover. The hover job and hovered reference stay with the
 * caller, read and written only through the passed lambdas.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.text.TextLayoutResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Waits for pointer events and forwards move and enter positions, shifted by the current
 * scroll value, to [handleHover] for resolving the hovered inline reference.
 */
internal suspend fun AwaitPointerEventScope.awaitHoverEvents(
    scrollValue: () -> Int,
    scope: CoroutineScope,
    textLayoutResult: TextLayoutResult?,
    references: List<QueryBoxState.InlineReference>,
    getHoverJob: () -> Job?,
    updateHoverJob: (Job?) -> Unit,
    updateHoveredReference: (QueryBoxState.InlineReference?) -> Unit,
    handleHover: (
        CoroutineScope,
        TextLayoutResult?,
        List<QueryBoxState.InlineReference>,
        () -> Job?,
        (Job?) -> Unit,
        (QueryBoxState.InlineReference?) -> Unit,
        Offset?,
    ) -> Unit,
) {
    // The loop has no exit; it ends only when the surrounding pointer-input coroutine is
    // cancelled.
    while (true) {
        val event = awaitPointerEvent()
        when (event.type) {
            PointerEventType.Move, PointerEventType.Enter -> {
                // Adds scroll to y, so pointer y 20 at scroll 100 gives 120 in text layout
                // coordinates; an event with no changes gives null.
                val position = event.changes.firstOrNull()?.position
                    ?.let { it + Offset(0f, scrollValue().toFloat()) }
                // A null position is still forwarded to handleHover.
                handleHover(scope, textLayoutResult, references, getHoverJob, updateHoverJob, updateHoveredReference, position)
            }
        }
    }
}
