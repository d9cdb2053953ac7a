package com.android.tools.cuttlefish

import com.android.sdklib.deviceprovisioner.ActivationAction
import com.android.sdklib.deviceprovisioner.DeactivationAction
import com.android.sdklib.deviceprovisioner.DeviceAction
import com.android.sdklib.deviceprovisioner.DeviceActionCanceledException
import com.android.sdklib.deviceprovisioner.DeviceState
import com.android.tools.cuttlefish.utils.OperationResult
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * Creates handles for Cuttlefish devices and provides activation and deactivation.
 */
class CuttlefishDeviceProvisionerPlugin {

  private inner class CuttlefishDeviceHandle {
    val activationAction: ActivationAction = object : ActivationAction {

      override val presentation: StateFlow<DeviceAction.Presentation> =
        enabledIf(CuttlefishDefaultDeviceActionPresentation.activationAction) {
          // Activation is offered only for a disconnected device with no transition in progress,
          // so a start cannot be requested while one is still pending.
          it is DeviceState.Disconnected && !it.isTransitioning
        }

      override suspend fun activate() {
        logger.debug("Device activation called")
        // This lambda runs later, when the queued transition request is processed, not inside
        // activate() itself.
        val action: suspend () -> Unit = {
          val result = cuttlefishDeviceManager.start(groupName, instanceName)
          if (result is OperationResult.Error) {
            val errorMsg = result.value
            CuttlefishLogService.getInstance(project)
              .logError("Failed to start Cuttlefish device $groupName/$instanceName: $errorMsg")
            // The error is logged and the user is notified before the throw, because throwing ends
            // the action.
            showCuttlefishErrorNotification(
              project,
              "Failed to start Cuttlefish device",
              "Operation resulted in error"
            )
            throw DeviceActionCanceledException("Failed to start Cuttlefish device: $errorMsg")
          }
        }
        // Queue the transition, wait until it has been processed, then for the device to connect.
        val request = TransitionRequest(TransitionType.ACTIVATION, action)
        messageChannel.send(request)
        request.completion.await()
        // StateFlow.first checks the current value first, so this returns at once if the device is
        // already connected.
        stateFlow.first { it is DeviceState.Connected }
      }
    }

    val deactivationAction: DeactivationAction = object : DeactivationAction {

      override val presentation: StateFlow<DeviceAction.Presentation> =
        enabledIf(CuttlefishDefaultDeviceActionPresentation.deactivationAction) {
          // Deactivation is offered only for a connected device that is not already changing
          // state.
          it is DeviceState.Connected && !it.isTransitioning
        }

      override suspend fun deactivate() {
        // Like activation, this runs only when the queued request is processed.
        val action: suspend () -> Unit = {
          val result = cuttlefishDeviceManager.stop(groupName, instanceName)
          if (result is OperationResult.Error) {
            val errorMsg = result.value
            CuttlefishLogService.getInstance(project)
              .logError("Failed to stop Cuttlefish device $groupName/$instanceName: $errorMsg")
            showCuttlefishErrorNotification(
              project,
              "Failed to stop Cuttlefish device.",
              "Operation resulted in error"
            )
            throw DeviceActionCanceledException("Failed to stop cuttlefish device: $errorMsg")
          }
        }
        // Queue the transition, wait until it has been processed, then for the device to disconnect.
        val request = TransitionRequest(TransitionType.DEACTIVATION, action)
        messageChannel.send(request)
        request.completion.await()
        stateFlow.first { it is DeviceState.Disconnected }
      }
    }

  }

}
