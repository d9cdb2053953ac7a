package com.android.tools.cuttlefish

import com.android.adblib.ConnectedDevice
import kotlinx.coroutines.CompletableDeferred

/**
 * Notification that a new [ConnectedDevice] has become available, see also [ConnectedDeviceStateUpdate].
 * [processed] is completed once the update has been handled.
 */
internal data class ConnectedDeviceUpdate(
  val connectedDevice: ConnectedDevice,
  val processed: CompletableDeferred<Unit> = CompletableDeferred<Unit>()) : CuttlefishDeviceHandleMessage
