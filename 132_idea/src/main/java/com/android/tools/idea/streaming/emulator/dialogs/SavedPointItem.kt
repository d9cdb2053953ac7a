/*
 * Holds one saved location, with elevation and description optional, and formats its coordinates
 * for display.
 */
package com.android.tools.idea.streaming.emulator.dialogs

import java.util.Locale

data class SavedPointItem(
  val name: String,
  val latitude: Double,
  val longitude: Double,
  val elevation: Double = 0.0,
  val description: String = ""
) {
  /**
   * Locale.ROOT keeps a period as decimal separator; e.g. 37.42199, -122.08405 gives "37.4220,
   * -122.0841".
   */
  val coordinatesText: String
    get() = String.format(Locale.ROOT, "%.4f, %.4f", latitude, longitude)
}
