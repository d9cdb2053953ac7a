/*
 * Passes each float straight to DevicePoseDialog.formatMeters and returns its text.
 */
package com.android.tools.idea.streaming.emulator.dialogs

private val LONGITUDE_FORMATTER: (Float) -> String = { value: Float -> DevicePoseDialog.formatMeters(value) }
