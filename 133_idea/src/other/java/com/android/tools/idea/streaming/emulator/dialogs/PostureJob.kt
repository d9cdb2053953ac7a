package com.android.tools.idea.streaming.emulator.dialogs

import com.android.tools.idea.streaming.emulator.EmulatorController
import com.android.tools.idea.streaming.emulator.NotificationTracker
import kotlinx.coroutines.withContext

/**
 * A coroutine that listens to posture notifications and acts upon them.
 */
private class PostureJob(
  private val emulator: EmulatorController,
  private val dialog: DevicePoseDialog,
) {

  suspend operator fun invoke() {
    NotificationTracker.forEmulator(emulator).currentPosture.collect { posture ->
      if (posture != null) {
        // The version check and the apply run together in the dialog's UI context. Null postures
        // are skipped.
        withContext(dialog.uiContext) {
          // Only apply the posture when no fold change is pending.
          if (dialog.appliedFoldVersion == dialog.foldVersion) {
            dialog.applyEmulatorPosture(posture)
          }
        }
      }
    }
  }
}
