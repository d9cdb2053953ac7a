/*
 * Requests the screenshot feed only while the given receiver is still current.
 */
package com.android.tools.idea.streaming.emulator.dialogs

private suspend fun DevicePoseDialog.requestFeedIfCurrent(receiver: DevicePoseDialog.ScreenshotReceiver) {
  if (screenshotReceiver == receiver) {
    requestScreenshotFeed()
  }
}
