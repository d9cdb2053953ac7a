// Stand-in for sdklib's DeviceHandle: one device of a provisioner plugin and its actions.
package com.android.sdklib.deviceprovisioner

import com.android.adblib.ConnectedDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

interface DeviceHandle {
  val id: DeviceId
  val scope: CoroutineScope
  val stateFlow: StateFlow<DeviceState>
  val state: DeviceState
    get() = stateFlow.value
  val activationAction: ActivationAction?
    get() = null
  val deactivationAction: DeactivationAction?
    get() = null
  val bootSnapshotAction: BootSnapshotAction?
    get() = null
  val coldBootAction: ColdBootAction?
    get() = null
  val deleteAction: DeleteAction?
    get() = null
  val duplicateAction: DuplicateAction?
    get() = null
  val editAction: EditAction?
    get() = null
  val pairGlassesAction: PairGlassesAction?
    get() = null
  val repairDeviceAction: RepairDeviceAction?
    get() = null
  val reservationAction: ReservationAction?
    get() = null
  val showAction: ShowAction?
    get() = null
  val sourceTemplate: DeviceTemplate?
    get() = null
  val unpairGlassesAction: UnpairGlassesAction?
    get() = null
  val wifiPairDeviceAction: PairDeviceAction?
    get() = null
  val wipeDataAction: WipeDataAction?
    get() = null

  fun <T : Extension> extension(extensionClass: Class<T>): T? = null

  /** Suspends until the handle no longer uses [device]. */
  suspend fun awaitRelease(device: ConnectedDevice) {}
}
