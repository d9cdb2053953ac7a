/*
 * Passes each float straight to DevicePoseDialog.formatDegrees and returns its text.
 */
package com.android.tools.idea.streaming.emulator.dialogs

private val YAW_FORMATTER: (Float) -> String = { value: Float -> DevicePoseDialog.formatDegrees(value) }
