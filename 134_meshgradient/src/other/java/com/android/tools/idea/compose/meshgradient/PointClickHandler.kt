/*
 * Reports a tap on the mesh point at rowIdx, colIdx. On each tap the callback is fetched through
 * readOnPointClick and invoked with those indices, or skipped when it comes back null.
 */
package com.android.tools.idea.compose.meshgradient

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PointClickHandler(
  private val rowIdx: Int,
  private val colIdx: Int,
  private val currentOnPointClick: State<((Int, Int) -> Unit)?>,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    detectTapGestures(onTap = { readOnPointClick(currentOnPointClick)?.invoke(rowIdx, colIdx) })
  }
}
