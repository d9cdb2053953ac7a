package com.android.altlang.dap.core.session.ext

import com.android.altlang.dap.core.client.DapCapabilities
import com.android.altlang.dap.core.client.DapClient
import com.android.altlang.dap.core.client.DapWireMessage
import kotlinx.coroutines.CoroutineScope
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

  /** Runs [action] on the client of each child session. */
  suspend fun fanOutToSiblings(action: suspend (DapClient) -> Unit)
}
