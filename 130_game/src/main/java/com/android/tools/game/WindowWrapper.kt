package com.android.tools.game

import com.android.tools.game.protos.Window
import com.android.tools.idea.profilers.AndroidProfilerToolWindow
import java.awt.event.WindowEvent
import javax.swing.JFrame

data class WindowWrapper(
  val windowId: String,
  val profilerToolWindow: AndroidProfilerToolWindow,
  val frame: JFrame
) {
  fun asGrpcWindow(): Window =
      Window.newBuilder().apply {
        // Qualified because inside apply, a bare windowId names the builder's own field.
        windowId = this@WindowWrapper.windowId
        type = Window.WindowType.PROFILER
      }.build()

  fun closeWindow() {
    // Posts WINDOW_CLOSING so window listeners and the default close operation run, unlike a
    // direct dispose().
    frame.dispatchEvent(WindowEvent(frame, WindowEvent.WINDOW_CLOSING))
  }
}
