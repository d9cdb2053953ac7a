package com.android.tools.idea.streaming.emulator.dialogs

import java.util.Locale

/** A place on the earth: degrees of latitude and longitude, and meters of elevation. */
data class GeoPoint(val latitude: Double, val longitude: Double, val elevation: Double = 0.0) {
  /** Inside the latitude and longitude ranges, with a finite elevation. */
  @get:JvmName("isValidPoint")
  val isValid: Boolean
    get() = latitude in -90.0..90.0 && longitude in -180.0..180.0 && elevation.isFinite()

  fun isValid(): Boolean = isValid

  /** For example "37.4220, -122.0840". */
  fun formatCoordinates(): String = String.format(Locale.ROOT, "%.4f, %.4f", latitude, longitude)

  companion object {
    /** Where a device without a reported location is shown. */
    val DEFAULT = GeoPoint(37.4220, -122.0840)
  }
}
