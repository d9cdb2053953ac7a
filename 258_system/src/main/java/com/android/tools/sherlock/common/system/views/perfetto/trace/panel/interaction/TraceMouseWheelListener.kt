package com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction

import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TracePanel
import com.intellij.openapi.util.SystemInfo

import java.awt.Toolkit
import java.awt.event.MouseWheelEvent
import java.awt.event.MouseWheelListener

import kotlin.math.abs

/** Handles mouse wheel interactions for panning and zooming within a TracePanel. */
class TraceMouseWheelListener(
  private val controller: TraceViewportController,
  private val panel: TracePanel,
) : MouseWheelListener {
  companion object {
    /**
     * Rotations of 0.2 or less, such as small trackpad jitter, are dropped.
     */
    private const val WHEEL_SCROLL_THRESHOLD = 0.2
  }

  override fun mouseWheelMoved(e: MouseWheelEvent) {
    // Ignore events whose precise rotation does not exceed the threshold.
    if (abs(e.preciseWheelRotation) <= WHEEL_SCROLL_THRESHOLD) {
      return
    }

    val defaultToolkit = Toolkit.getDefaultToolkit()
    @Suppress("NewApi")
    val mainModifierMask = defaultToolkit.menuShortcutKeyMaskEx
    // If the default OS hot key mask is down (Meta on Mac, CTRL on Windows/Linux), zoom into or
    // out of the area under the mouse.
    val isMainModDown = (e.modifiersEx and mainModifierMask) != 0

    if (isMainModDown) {
      // Negative rotation (scrolling up or away) zooms in.
      val direction = if (e.preciseWheelRotation < 0) 1 else -1
      controller.zoomAt(panel.swingToCanvas(e.component, e.point).x, direction)
    } else if (e.isShiftDown) {
      val panAmount =
        if (SystemInfo.isMac) {
          e.preciseWheelRotation * 10
        } else {
          (e.wheelRotation * e.scrollAmount) * 10.0
        }
      controller.panHorizontal(panAmount)
    } else {
      // Vertical scrolling needs a hovered panel; otherwise the event is ignored.
      val hoveredPanel = controller.findHoveredPanel() ?: return
      val verticalBar = hoveredPanel.verticalScrollbar
      val panAmount =
        if (SystemInfo.isMac) {
          e.preciseWheelRotation * verticalBar.unitIncrement
        } else {
          (e.wheelRotation * e.scrollAmount) * verticalBar.unitIncrement.toDouble()
        }
      controller.panVertically(panAmount, hoveredPanel)
    }
  }
}
