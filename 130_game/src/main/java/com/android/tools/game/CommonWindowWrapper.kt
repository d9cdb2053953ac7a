/*
 * Wraps a Swing frame with a window id and an optional profiler tool window, builds its gRPC
 * Window message, and closes or watches the frame through AWT window events.
 */
package com.android.tools.game

import com.android.tools.game.protos.Window
import com.android.tools.idea.profilers.AndroidProfilerToolWindow
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JFrame
import javax.swing.SwingUtilities

data class CommonWindowWrapper(
  val windowId: String,
  val profilerToolWindow: AndroidProfilerToolWindow?,
  val frame: JFrame
) {
  constructor(windowId: String, frame: JFrame) : this(windowId, null, frame)

  fun asGrpcWindow(): Window =
      Window.newBuilder().apply {
        windowId = this@CommonWindowWrapper.windowId
        // Every wrapper reports the PROFILER type, even when profilerToolWindow is null.
        type = Window.WindowType.PROFILER
      }.build()

  fun close() {
    // Sending WINDOW_CLOSING runs the frame's own close handling and the listeners from
    // addWindowCloseListener, rather than disposing the frame directly.
    frame.dispatchEvent(WindowEvent(frame, WindowEvent.WINDOW_CLOSING))
  }

  fun addWindowCloseListener(listener: () -> Unit) {
    frame.addWindowListener(object : WindowAdapter() {
      override fun windowClosing(e: WindowEvent) = listener()
    })
  }

  /** Runs [listener] once the frame is open; at once (on the event thread) when it already is. */
  fun addWindowOpenListener(listener: () -> Unit) {
    // A frame that is already showing will not fire windowOpened again, so the listener is queued
    // instead.
    if (frame.isShowing) {
      SwingUtilities.invokeLater(listener)
      return
    }
    frame.addWindowListener(object : WindowAdapter() {
      override fun windowOpened(e: WindowEvent) = listener()
    })
  }
}
