// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.frame.XDropFrameHandler: restarts a frame.
package com.intellij.xdebugger.frame

import com.intellij.util.ThreeState

interface XDropFrameHandler {
  fun canDropFrame(frame: XStackFrame): ThreeState

  /** Drops the frames above [frame] and restarts it. */
  fun drop(frame: XStackFrame)
}
