/*
 * Attaches DapSteppingSessionExtension to a hand-built DapSessionContext whose capabilities come
 * from a local variable. Changing that variable between calls shows the participant reads
 * capabilities on every call instead of keeping them. The context throws from sessionDescription
 * and activeClient, so these calls must not reach either, and it answers null to every thread and
 * frame lookup.
 */
package com.android.altlang.dap.steppingextra

import com.android.altlang.dap.core.client.DapCapabilities
import com.android.altlang.dap.core.client.DapClient
import com.android.altlang.dap.core.client.DapWireMessage
import com.android.altlang.dap.core.session.ext.DapSessionContext
import com.android.altlang.dap.core.session.ext.DapSessionDescription
import com.intellij.util.ThreeState
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/** The stepping extras follow what the adapter says it supports, asked anew each time. */
class DapSteppingSessionExtensionTest {
  @Test
  fun `smart step into and drop frame are offered only once the adapter supports them`() {
    // Null stands for an initialize request not yet answered. capabilities() closes over this var,
    // so each reassignment below is seen at once.
    var capabilities: DapCapabilities? = null
    val participant = DapSteppingSessionExtension().attach(object : DapSessionContext {
      override val coroutineScope = CoroutineScope(Dispatchers.Default)
      override val sessionDescription: DapSessionDescription get() = error("not read")
      override val wireMessages: Flow<DapWireMessage> = emptyFlow()

      override fun capabilities() = capabilities

      override fun activeClient(): DapClient = error("no client")

      override fun currentFrameId(): Int? = null

      override fun currentThreadId(): Int? = null

      override fun threadIdOf(thread: XExecutionStack): Int? = null

      // Answers null for every frame, which the drop-frame check at the end relies on.
      override fun dapFrameIdOf(frame: XStackFrame): Int? = null

      override suspend fun fanOutToSiblings(action: suspend (DapClient) -> Unit) {}
    })
    // Before `initialize` is answered, and when the adapter lacks both requests.
    assertNull(participant.smartStepIntoHandler())
    // Both capabilities are off, so neither kind of handler is offered.
    capabilities = DapCapabilities(supportsStepInTargetsRequest = false, supportsRestartFrame = false)
    assertNull(participant.smartStepIntoHandler())
    assertNull(participant.dropFrameHandler())
    // Both are on, and the same participant now offers the handlers without being attached again.
    capabilities = DapCapabilities(supportsStepInTargetsRequest = true, supportsRestartFrame = true)
    assertNotNull(participant.smartStepIntoHandler())
    // A frame that is not one of the session's DAP frames cannot be dropped.
    assertEquals(ThreeState.NO, assertNotNull(participant.dropFrameHandler()).canDropFrame(object : XStackFrame() {}))
  }
}
