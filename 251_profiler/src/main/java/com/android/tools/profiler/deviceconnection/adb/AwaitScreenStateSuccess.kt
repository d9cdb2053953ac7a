/*
 * Polls the device's screen state every 100 milliseconds until it matches an accepted state.
 */
package com.android.tools.profiler.deviceconnection.adb

import com.android.adblib.AdbSession
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

/** Waits until the device reaches one of the provided [states]. */
internal suspend fun awaitScreenStateSuccess(
  states: List<Adb.ScreenState>,
  session: AdbSession,
  deviceId: String,
): Boolean {
  var screenState = Adb.getScreenState(session, deviceId)
  while (screenState !in states) {
    delay(100.milliseconds)
    screenState = Adb.getScreenState(session, deviceId)
  }
  // Reached only after a match. There is no timeout, so an empty states list keeps polling until
  // the coroutine is cancelled.
  return true
}
