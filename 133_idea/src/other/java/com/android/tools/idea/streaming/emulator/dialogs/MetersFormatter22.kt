/*
 * Formats a float through DevicePoseDialog.formatMeters, adding no logic of its own.
 */
package com.android.tools.idea.streaming.emulator.dialogs

private val LATITUDE_FORMATTER: (Float) -> String = { value: Float -> DevicePoseDialog.formatMeters(value) }
