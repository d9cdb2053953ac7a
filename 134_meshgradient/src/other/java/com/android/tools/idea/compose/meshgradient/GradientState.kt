package com.android.tools.idea.compose.meshgradient

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Resolves [offset] to canvas coordinates. Components in [0, 1] are treated as normalized and
 * scaled by the canvas size; unspecified or non-finite components fall back to the normalized
 * defaults.
 */
private fun resolveCanvasOffset(
  offset: Offset,
  width: Float,
  height: Float,
  defaultNormX: Float,
  defaultNormY: Float,
): Offset {
  if (offset == Offset.Unspecified) {
    return Offset(defaultNormX * width, defaultNormY * height)
  }

  // Components in [0, 1] are scaled only when the canvas side is over 1. With the default size of
  // 1 they pass through unchanged. With width 200, x 0.5 becomes 100 and x 1.5 stays 1.5. An x of
  // exactly 1 always means the full width, never 1 pixel.
  val resolvedX =
    if (!offset.x.isFinite()) {
      defaultNormX * width
    } else if (
      offset.x >= 0f &&
        offset.x <= 1f &&
        width > 1f
    ) {
      offset.x * width
    } else {
      offset.x
    }

  val resolvedY =
    if (!offset.y.isFinite()) {
      defaultNormY * height
    } else if (
      offset.y >= 0f &&
        offset.y <= 1f &&
        height > 1f
    ) {
      offset.y * height
    } else {
      offset.y
    }

  return Offset(resolvedX, resolvedY)
}

/**
 * Extension function to construct a Brush directly from the GradientEditorState.
 *
 * @param width The width of the target canvas area (used to resolve normalized coordinate offsets).
 * @param height The height of the target canvas area (used to resolve normalized coordinate
 *   offsets).
 */
fun GradientEditorState.createPreviewBrush(
  width: Float = 1f,
  height: Float = 1f,
): Brush {
  val stopsList = colorStops.toList()

  // Pads to the two colors the color-list brushes take. One color is doubled into a solid fill,
  // and none gives a red-to-blue placeholder.
  val safeColors =
    if (colors.size >= 2) {
      colors.toList()
    } else if (colors.size == 1) {
      listOf(colors[0], colors[0])
    } else {
      listOf(Color.Red, Color.Blue)
    }

  // MESH has no branch here, so it falls through to the transparent brush.
  return when (currentType) {
    GradientType.LINEAR -> {
      val actualStart = resolveCanvasOffset(start, width, height, 0f, 0f)
      val actualEnd = resolveCanvasOffset(end, width, height, 1f, 1f)

      // Stops are used only when there are at least two. A single stop is ignored in favor of the
      // color list.
      if (stopsList.size >= 2) {
        Brush.linearGradient(
          colorStops = stopsList.toTypedArray(),
          start = actualStart,
          end = actualEnd,
          tileMode = tileMode,
        )
      } else {
        Brush.linearGradient(
          colors = safeColors,
          start = actualStart,
          end = actualEnd,
          tileMode = tileMode,
        )
      }
    }
    GradientType.RADIAL -> {
      val actualCenter = resolveCanvasOffset(center, width, height, 0.5f, 0.5f)
      // The smaller canvas side, at least 1. A 300x200 canvas with radius 0.5 gives 100.
      val minDim = minOf(width, height).coerceAtLeast(1f)

      // The radius is kept at 0.001 or more, so it never reaches zero or below.
      val actualRadius =
        if (!radius.isFinite()) {
          minDim * 0.5f
        } else if (radius >= 0f && radius <= 1f && minDim > 1f) {
          (radius * minDim).coerceAtLeast(0.001f)
        } else {
          radius.coerceAtLeast(0.001f)
        }

      if (stopsList.size >= 2) {
        Brush.radialGradient(
          colorStops = stopsList.toTypedArray(),
          center = actualCenter,
          radius = actualRadius,
          tileMode = tileMode,
        )
      } else {
        Brush.radialGradient(
          colors = safeColors,
          center = actualCenter,
          radius = actualRadius,
          tileMode = tileMode,
        )
      }
    }
    GradientType.SWEEP -> {
      // The sweep gradient takes no tile mode, so tileMode is not used here.
      val actualCenter = resolveCanvasOffset(center, width, height, 0.5f, 0.5f)

      if (stopsList.size >= 2) {
        Brush.sweepGradient(colorStops = stopsList.toTypedArray(), center = actualCenter)
      } else {
        Brush.sweepGradient(colors = safeColors, center = actualCenter)
      }
    }
    else -> Brush.linearGradient(colors = listOf(androidx.compose.ui.graphics.Color.Transparent, androidx.compose.ui.graphics.Color.Transparent))
  }
}
