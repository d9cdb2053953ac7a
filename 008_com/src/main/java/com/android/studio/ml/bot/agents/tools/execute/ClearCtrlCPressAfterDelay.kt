package com.android.studio.ml.bot.agents.tools.execute

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

/**
 * A coroutine that clears the Ctrl+C press state after 1 second if no new Ctrl+C press has occurred.
 *
 * @param currentTime The timestamp of the Ctrl+C press that initiated this check.
 * @param onStatusMessage Callback to clear the status message.
 * @param lastCtrlCPressTime Mutable state reference for the last Ctrl+C press time.
 */
private suspend fun clearCtrlCPressAfterDelay(
    currentTime: Long,
    onStatusMessage: (String?) -> Unit,
    lastCtrlCPressTime: MutableLongState
) {
    // Waits 1000 ms. A newer press stores a different time, so this older check then leaves the
    // status and the stored time unchanged.
    delay(1000)
    // Check if no new Ctrl+C was pressed within the second press window
    if (lastCtrlCPressTime.longValue == currentTime) {
        onStatusMessage(null)
        lastCtrlCPressTime.longValue = 0L
    }
}
