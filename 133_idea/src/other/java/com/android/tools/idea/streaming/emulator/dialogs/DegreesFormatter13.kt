/*
 * Formats a float through DevicePoseDialog.formatDegrees, adding no logic of its own.
 */
package com.android.tools.idea.streaming.emulator.dialogs

private val ROLL_FORMATTER: (Float) -> String = { value: Float -> DevicePoseDialog.formatDegrees(value) }
