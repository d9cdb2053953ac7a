package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextLayoutResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How long the pointer rests on a reference before its tooltip shows. */
private const val REFERENCE_HOVER_DELAY_MILLIS = 500L

/**
 * Tells [hoveredReference] which inline reference of the query the pointer rests on (after a short delay), or null
 * once it leaves them. [verticalScroll] is the text's scroll, so positions are matched in the text's own layout.
 */
internal fun Modifier.handleReferenceHover(
  inlineReferences: List<QueryBoxState.InlineReference>,
  verticalScroll: () -> Int,
  referenceHoverJob: () -> Job?,
  layoutResult: TextLayoutResult?,
  coroutineScope: CoroutineScope,
  setReferenceHoverJob: (Job?) -> Unit,
  hoveredReference: (QueryBoxState.InlineReference?) -> Unit,
): Modifier =
  pointerInput(inlineReferences.toList(), layoutResult) {
    awaitPointerEventScope {
      awaitHoverEvents(
        verticalScroll,
        coroutineScope,
        layoutResult,
        inlineReferences,
        referenceHoverJob,
        setReferenceHoverJob,
        hoveredReference,
        ::onReferenceHover,
      )
    }
  }

private fun onReferenceHover(
  scope: CoroutineScope,
  layoutResult: TextLayoutResult?,
  references: List<QueryBoxState.InlineReference>,
  getHoverJob: () -> Job?,
  updateHoverJob: (Job?) -> Unit,
  updateHoveredReference: (QueryBoxState.InlineReference?) -> Unit,
  position: Offset?,
) {
  val reference =
    if (layoutResult == null || position == null) null
    else
      references.firstOrNull {
        val end = it.range.end.coerceAtMost(layoutResult.layoutInput.text.length)
        it.range.start < end && layoutResult.getPathForRange(it.range.start, end).getBounds().contains(position)
      }
  getHoverJob()?.cancel()
  if (reference == null) {
    updateHoverJob(null)
    updateHoveredReference(null)
  } else {
    updateHoverJob(
      scope.launch {
        delay(REFERENCE_HOVER_DELAY_MILLIS)
        updateHoveredReference(reference)
      }
    )
  }
}
