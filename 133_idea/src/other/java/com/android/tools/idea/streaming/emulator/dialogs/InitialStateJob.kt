/*
 * Fetches the emulator's physical model state, applies it to the pose dialog on the dialog's UI
 * context, and then requests a sensor refresh.
 */
package com.android.tools.idea.streaming.emulator.dialogs

import com.android.emulator.control.PhysicalModelValue.PhysicalType
import com.android.tools.idea.streaming.emulator.EmulatorController
import com.android.utils.throwIfCancellation
import kotlinx.coroutines.withContext

/**
 * A coroutine that gets the initial physical state, applies it to the [dialog]
 * and then triggers a sensor refresh.
 */
private class InitialStateJob(
  private val emulator: EmulatorController,
  private val dialog: DevicePoseDialog,
) {

  suspend operator fun invoke() {
    try {
      val rotProto = emulator.getPhysicalModel(PhysicalType.ROTATION)
      val posProto = emulator.getPhysicalModel(PhysicalType.POSITION)
      // Rollable devices read the rollable model and others read the hinge angle; the fold and
      // posture values stay null when the dialog has no postures.
      val foldProto = if (dialog.hasPostures) {
        emulator.getPhysicalModel(if (dialog.isRollable) PhysicalType.ROLLABLE0 else PhysicalType.HINGE_ANGLE0)
      } else {
        null
      }
      val postureProto = if (dialog.hasPostures) emulator.getPhysicalModel(PhysicalType.POSTURE) else null
      withContext(dialog.uiContext) {
        applyInitialState(dialog, rotProto, posProto, foldProto, postureProto)
      }
      // Trigger a sensor refresh.
      dialog.sensorRefreshChannel.trySend(Unit)
    }
    catch (e: Throwable) {
      // Cancellation is rethrown so the coroutine stops, while any other failure skips both
      // applying the state and the refresh.
      throwIfCancellation(e)
    }
  }
}
