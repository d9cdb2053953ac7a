/*
 * Formats a float through DevicePoseDialog.formatPercentage, adding no logic of its own.
 */
package com.android.tools.idea.streaming.emulator.dialogs

private val PERCENT_FORMATTER: (Float) -> String = { value: Float -> DevicePoseDialog.formatPercentage(value) }
