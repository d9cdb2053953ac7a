package com.android.altlang.dap.core.session.ext

import com.android.altlang.dap.core.client.DapCapabilities
import com.android.altlang.dap.core.client.DapClient
import com.android.altlang.dap.core.client.DapWireMessage
import kotlinx.coroutines.CoroutineScope
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import kotlinx.coroutines.flow.Flow

/** What a session gives its participants. */
interface DapSessionContext {
  val coroutineScope: CoroutineScope

  val sessionDescription: DapSessionDescription

  /** Every protocol message of the session, from its start. */
  val wireMessages: Flow<DapWireMessage>

  /** The adapter's capabilities, null until it answered `initialize`. */
  fun capabilities(): DapCapabilities?

  /** The client requests go to now. */
  fun activeClient(): DapClient

  /** The DAP id of the top frame where the program last stopped; null while it runs. */
  fun currentFrameId(): Int?

  /** The DAP id of the thread that last stopped; null while the program runs. */
  fun currentThreadId(): Int?

  /** The DAP thread id of [thread], one of this session's stacks; null for another's. */
  fun threadIdOf(thread: XExecutionStack): Int?

  /** The DAP frame id of [frame], one of this session's frames; null for another's. */
  fun dapFrameIdOf(frame: XStackFrame): Int?

  /** Runs [action] on the client of each child session. */
  suspend fun fanOutToSiblings(action: suspend (DapClient) -> Unit)
}
