/*
 * Gets the record for a seek target by passing the offset straight to the session's
 * aggregateRecordsUpTo.
 */
package com.android.tools.idea.streaming.emulator.dialogs

import com.android.emulator.control.SensorSession
import kotlin.time.Duration

private fun aggregateSeekRecord(session: SensorSessionItem, targetOffset: Duration): SensorSession.SensorRecord =
    session.aggregateRecordsUpTo(targetOffset)
