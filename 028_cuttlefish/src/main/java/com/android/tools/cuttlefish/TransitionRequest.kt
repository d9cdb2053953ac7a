package com.android.tools.cuttlefish

import kotlinx.coroutines.CompletableDeferred

/** Asks the handle to start or stop the device; [completion] ends when [action] has run. */
internal data class TransitionRequest(
  val type: TransitionType,
  val action: suspend () -> Unit,
  val completion: CompletableDeferred<Unit> = CompletableDeferred(),
) : CuttlefishDeviceHandleMessage
