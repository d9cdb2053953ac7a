/*
 * Gets the record for a playback start by passing the start offset straight to the session's
 * aggregateRecordsUpTo.
 */
package com.android.tools.idea.streaming.emulator.dialogs

import com.android.emulator.control.SensorSession
import kotlin.time.Duration

private fun aggregateStartRecord(session: SensorSessionItem, startOffset: Duration): SensorSession.SensorRecord =
    session.aggregateRecordsUpTo(startOffset)
