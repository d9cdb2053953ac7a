package com.android.tools.idea.streaming.emulator.dialogs

import com.android.tools.idea.streaming.emulator.EmulatorConfiguration

private suspend fun DevicePoseDialog.applyFoldPosture(version: Long, posture: EmulatorConfiguration.PostureDescriptor?) {
  // Ignore stale responses (overtaken by a newer posture change).
  if (version == foldVersion) {
    // Recorded even when posture is null, so this version still counts as applied without changing
    // the posture.
    appliedFoldVersion = version
    if (posture != null) {
      applyEmulatorPosture(posture)
    }
  }
}
