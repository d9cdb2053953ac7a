/*
 * Opens extended-controls dialogs from IDE actions, each against an emulator described by JVM
 * system properties. actionPerformed makes a new EmulatorController on each invocation, lets the
 * subclass build its dialog around it, and ties the controller's lifetime to the dialog through
 * Disposer. Each subclass only picks the dialog class.
 */
package com.android.tools.idea.streaming.emulator.dialogs

import com.android.tools.idea.streaming.emulator.EmulatorConfiguration
import com.android.tools.idea.streaming.emulator.EmulatorController
import com.android.tools.idea.streaming.emulator.EmulatorId
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.util.Disposer

/**
 * Opens one extended-controls dialog for the running emulator whose gRPC port is the setting `emulator.grpc.port`
 * (8554 by default) and whose AVD is `emulator.avd.name`.
 */
abstract class ExtendedControlsDialogAction(text: String) : AnAction(text) {
  internal abstract fun createDialog(emulator: EmulatorController): AbstractExtendedControlsDialog

  override fun actionPerformed(e: AnActionEvent) {
    // The same AVD name goes into both the id and the configuration; without the property it is
    // "Emulator".
    val avdName = System.getProperty("emulator.avd.name", "Emulator")
    // Integer.getInteger falls back to 8554 when the port property is absent or not a number;
    // Boolean.getBoolean is true only for "true", case ignored.
    val emulator = EmulatorController(
      EmulatorId(Integer.getInteger("emulator.grpc.port", 8554), avdName),
      EmulatorConfiguration(avdName, hasHeartRateSensor = java.lang.Boolean.getBoolean("emulator.heart.rate")),
    )
    val dialog = createDialog(emulator)
    // e.project may be null when the action runs with no project open.
    dialog.project = e.project
    // The controller becomes a child of the dialog and is disposed with it; the link exists before
    // show(), so it is in place before the dialog can close.
    Disposer.register(dialog, emulator)
    dialog.show()
  }
}

class ShowSensorsDialogAction : ExtendedControlsDialogAction("Virtual Sensors") {
  override fun createDialog(emulator: EmulatorController): AbstractExtendedControlsDialog = SensorsDialog(emulator)
}

class ShowLocationDialogAction : ExtendedControlsDialogAction("Location") {
  override fun createDialog(emulator: EmulatorController): AbstractExtendedControlsDialog = LocationDialog(emulator)
}

class ShowCameraDialogAction : ExtendedControlsDialogAction("Camera") {
  override fun createDialog(emulator: EmulatorController): AbstractExtendedControlsDialog = CameraDialog(emulator)
}

class ShowSensorReplayDialogAction : ExtendedControlsDialogAction("Sensor Replay") {
  override fun createDialog(emulator: EmulatorController): AbstractExtendedControlsDialog = SensorReplayDialog(emulator)
}

class ShowCarRotaryDialogAction : ExtendedControlsDialogAction("Rotary Controller") {
  override fun createDialog(emulator: EmulatorController): AbstractExtendedControlsDialog = CarRotaryDialog(emulator)
}

class ShowCarDataDialogAction : ExtendedControlsDialogAction("Car Data") {
  override fun createDialog(emulator: EmulatorController): AbstractExtendedControlsDialog = CarDataDialog(emulator)
}
