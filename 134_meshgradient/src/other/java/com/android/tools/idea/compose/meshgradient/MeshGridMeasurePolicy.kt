package com.android.tools.idea.compose.meshgradient

import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

internal class MeshGridMeasurePolicy(private val meshPoints: List<List<MeshGradientPoint>>) :
  MeasurePolicy {
  override fun MeasureScope.measure(
    measurables: List<Measurable>,
    constraints: Constraints,
  ): MeasureResult {
    // Measure each point (measurable) with the given constraints; the placeables are
    // mapped to mesh rows/cols by their index
    val placeables = measurables.map { it.measure(constraints) }
    return layout(constraints.maxWidth, constraints.maxHeight) {
      // Center each point placeable on top of its respective point coordinates
      if (placeables.isNotEmpty()) {
        // Every dot is assumed to have the same size as the first placeable.
        val dotWidth = placeables[0].width
        val dotHeight = placeables[0].height
        // Placeables map to points in row-major order, using the first row's length as the column
        // count for all rows.
        val cols = meshPoints[0].size
        placeables.forEachIndexed { index, placeable ->
          val rowIdx = index / cols
          val colIdx = index % cols

          // Placeables with no matching mesh point are left unplaced.
          val point = meshPoints.getOrNull(rowIdx)?.getOrNull(colIdx) ?: return@forEachIndexed
          // The dot is centred on the point's fractional position, e.g. 0.5 * 200 - 10 / 2 = 95.
          val xPx = (point.position.x * constraints.maxWidth - dotWidth / 2).toInt()
          val yPx = (point.position.y * constraints.maxHeight - dotHeight / 2).toInt()

          // Place the point against calculated (x, y)
          placeable.place(xPx, yPx)
        }
      }
    }
  }
}
