package com.android.altlang.dap.steppingextra

import com.android.altlang.dap.core.client.DapClient
import com.intellij.util.ThreeState
import com.intellij.xdebugger.frame.XDropFrameHandler
import com.intellij.xdebugger.frame.XStackFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Drop frame over DAP: a `restartFrame` of the frame's DAP id; a frame of another session cannot be dropped. */
internal class DapDropFrameHandler(
  private val clientProvider: () -> DapClient,
  private val coroutineScope: CoroutineScope,
  private val frameIdOf: (XStackFrame) -> Int?,
) : XDropFrameHandler {
  override fun canDropFrame(frame: XStackFrame): ThreeState = if (frameIdOf(frame) != null) ThreeState.YES else ThreeState.NO

  override fun drop(frame: XStackFrame) {
    val frameId = frameIdOf(frame) ?: return
    coroutineScope.launch { clientProvider().restartFrame(frameId) }
  }
}
