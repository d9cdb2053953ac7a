package com.android.tools.idea.streaming.emulator.dialogs

/**
 * Applies the receiver's latest screenshot to the dialog. The receiver's [pendingScreenshot] is always drained, but the
 * screenshot is shown only when the receiver still owns the dialog's screenshot feed.
 */
private fun DevicePoseDialog.ScreenshotReceiver.applyPendingScreenshot(dialog: DevicePoseDialog) {
  // Atomic take-and-clear, so each screenshot is applied at most once. Returns when nothing is
  // pending.
  val latest = pendingScreenshot.getAndSet(null) ?: return
  // A replaced receiver's screenshot is still drained but discarded, so it never overwrites the
  // current feed's image.
  if (dialog.screenshotReceiver == this) {
    dialog.screenImage = latest
    // The 3D widget may be absent; screenImage is still updated for later use.
    dialog.device3DWidget?.setScreenImage(latest)
  }
}
