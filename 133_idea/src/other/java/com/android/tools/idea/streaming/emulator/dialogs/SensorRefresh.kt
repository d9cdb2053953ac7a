package com.android.tools.idea.streaming.emulator.dialogs

/**
 * Stores the new sensor values in the dialog, updating the device orientation
 * from the accelerometer, and updates the UI if anything changed.
 */
private class SensorRefresh(
  private val accel: Vec3?,
  private val dialog: DevicePoseDialog,
  private val gyro: Vec3?,
  private val mag: Vec3?,
) {
  suspend operator fun invoke() {
    var changed = false
    accel?.let {
      // Captured before the update so that an orientation change alone still counts as a change.
      val prevOrientation = dialog.deviceOrientation
      dialog.updateOrientationFromAccelerometer(accel)

      if (dialog.accelerometerValues != accel || dialog.deviceOrientation != prevOrientation) {
        dialog.accelerometerValues = accel
        changed = true
      }
    }

    gyro?.let {
      if (dialog.gyroscopeValues != gyro) {
        dialog.gyroscopeValues = gyro
        changed = true
      }
    }
    mag?.let {
      if (dialog.magnetometerValues != mag) {
        dialog.magnetometerValues = mag
        changed = true
      }
    }
    // Null readings keep their stored values, and the UI redraws once, only if something changed.
    if (changed) {
      dialog.updateUi()
    }
  }
}
