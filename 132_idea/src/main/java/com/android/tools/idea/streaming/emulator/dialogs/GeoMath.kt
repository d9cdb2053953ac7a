package com.android.tools.idea.streaming.emulator.dialogs

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Geographic calculations.
 *
 * Uses the spherical Web Mercator projection, with orthodromic (great-circle) distances and headings.
 */
internal object GeoMath {

  /** Side length, at zoom 0, of the whole Mercator world map in slippy-map pixels. */
  const val TILE_SIZE = 256.0

  /** Lowest zoom level. */
  const val MIN_ZOOM = 1

  /** Highest zoom level. */
  const val MAX_ZOOM = 16

  /** Default zoom level. */
  const val DEFAULT_ZOOM = 5

  /** Largest number of visible degrees. */
  const val MAX_VISIBLE_DEGREES = 120.0

  // Earth radius in nautical miles for the great-circle maths.
  private const val EARTH_RADIUS_NM = 3440.0

  // Nautical-mile conversion factor for great-circle distances.
  private const val METERS_PER_NM = 1852.0

  // Mercator constants for the resolution calculation.
  private const val EARTH_CIRCUMFERENCE_METERS = 40075016.686

  /** Maximum speed in knots. */
  const val MAX_SPEED_KNOTS: Double = 666.0

  /** Side length, at [zoom], of the whole Mercator world map in slippy-map pixels. */
  fun worldSize(zoom: Double): Double = TILE_SIZE * 2.0.pow(zoom)

  /** Great-circle distance in nautical miles between two lat/lng points. */
  fun distanceNm(startLat: Double, startLon: Double, endLat: Double, endLon: Double): Double {
    val phi1 = startLat * PI / 180.0
    val lambda1 = startLon * PI / 180.0
    val phi2 = endLat * PI / 180.0
    val lambda2 = endLon * PI / 180.0
    val dPhi = phi2 - phi1
    val dLambda = lambda2 - lambda1

    val sinDPhi = sin(dPhi / 2)
    val sinDLambda = sin(dLambda / 2)
    // Haversine value, in [0, 1] apart from rounding. Example: 1° of latitude gives about 3440 ×
    // π/180 ≈ 60.04 nm.
    val hav = sinDPhi * sinDPhi + cos(phi1) * cos(phi2) * sinDLambda * sinDLambda
    // Rounding can push hav just above 1; clamping keeps sqrt from returning NaN for
    // near-antipodal points.
    return EARTH_RADIUS_NM * (2 * atan2(sqrt(hav), sqrt((1 - hav).coerceAtLeast(0.0))))
  }

  /** Great-circle distance in meters between two lat/lng points. */
  fun distanceMeters(start: GeoPoint, end: GeoPoint): Double =
    distanceMeters(start.latitude, start.longitude, end.latitude, end.longitude)

  /** Great-circle distance in meters between two lat/lng points. */
  fun distanceMeters(startLat: Double, startLon: Double, endLat: Double, endLon: Double): Double =
    distanceNm(startLat, startLon, endLat, endLon) * METERS_PER_NM

  /** Initial bearing in degrees (0..360, true north) from the first point to the second. */
  fun headingDegrees(startLat: Double, startLon: Double, endLat: Double, endLon: Double): Double {
    val phi1 = startLat * PI / 180.0
    val lambda1 = startLon * PI / 180.0
    val phi2 = endLat * PI / 180.0
    val lambda2 = endLon * PI / 180.0
    val dLambda = lambda2 - lambda1

    val aa = sin(dLambda) * cos(phi2)
    val bb = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(dLambda)
    // atan2 yields -180..180; adding 360 and taking % 360 maps it into [0, 360). Example: -90
    // becomes 270 (due west).
    return (atan2(aa, bb) * 180.0 / PI + 360) % 360
  }

  /** Longitude (-180..180, east positive) to slippy-map fraction in [0, 1]. */
  fun lonToNormalizedX(lon: Double): Double =
    (wrapLongitude(lon) + 180.0) / 360.0

  /**
   * Slippy-map fraction in [0, 1] to longitude (-180..180, east positive) — the inverse of
   * [lonToNormalizedX].
   */
  fun normalizedXToLon(x: Double): Double =
    wrapLongitude(x * 360.0 - 180.0)

  /**
   * Wraps a longitude into [-180, 180].
   */
  fun wrapLongitude(lon: Double): Double {
    // Kotlin's mod is non-negative for a positive divisor, so this lies in [-180, 180). Example:
    // 190 becomes -170.
    val wrapped = (lon + 180.0).mod(360.0) - 180.0
    // Keeps +180 (and 540) at 180 rather than -180, so lonToNormalizedX returns 1 for them.
    return if (wrapped == -180.0 && lon > 0) 180.0 else wrapped
  }

  /**
   * Converts a longitude delta to its shortest equivalent in [-180, 180], so interpolation and
   * panning can cross the antimeridian.
   */
  fun shortestDeltaLongitude(startLon: Double, endLon: Double): Double {
    // Example: from 170 to -170 the raw delta is -340; mod 360 makes it 20. Exactly 180 stays
    // +180.
    var delta = (endLon - startLon).mod(360.0)
    if (delta > 180) delta -= 360
    return delta
  }

  /** Interpolates [startLon] toward [endLon] by [alpha], keeping the result wrapped to [-180, 180]. */
  fun interpolateLongitude(startLon: Double, endLon: Double, alpha: Double): Double =
    wrapLongitude(startLon + alpha * shortestDeltaLongitude(startLon, endLon))

  /**
   * Latitude (geographic, -90..90) to slippy-map fraction in [0, 1], clamped to the Mercator band
   * [-85.05112878, 85.05112878]. The clamp prevents Mercator from exploding at the poles, and
   * also keeps all latitudes in this band inverse-able.
   */
  fun latToNormalizedY(lat: Double): Double {
    // At ±85.05112878° the Mercator map is square, so y reaches exactly 0 and 1.
    val clamped = lat.coerceIn(-85.05112878, 85.05112878)
    val latRad = clamped * PI / 180.0
    // Latitude 0 maps to 0.5; north maps toward 0.
    return (1 - ln(tan(latRad) + 1 / cos(latRad)) / PI) / 2
  }

  /** Slippy-map fraction in [0, 1] to latitude (geographic, -90..90) -- the inverse of [latToNormalizedY]. */
  fun normalizedYToLat(y: Double): Double {
    val clamped = y.coerceIn(0.0, 1.0)
    val n = PI - 2.0 * PI * clamped
    // atan2(sinh n, 1) inverts the Mercator formula; y = 0.5 gives n = 0 and latitude 0.
    return 180.0 / PI * atan2(0.5 * (exp(n) - exp(-n)), 1.0)
  }

  /** Approximate ground resolution, in meters per pixel, at the given [latitude] and [zoom]. */
  fun metersPerPixel(latitude: Double, zoom: Double): Double {
    val clamped = latitude.coerceIn(-85.05112878, 85.05112878)
    val n = worldSize(zoom)
    // Example: zoom 0 at the equator gives 40075016.686 / 256 ≈ 156543 m per pixel.
    return EARTH_CIRCUMFERENCE_METERS * cos(clamped * PI / 180.0) / n
  }

  /** Formats a duration given in seconds as a human-readable `"Xh Ym Zs"` phrase. */
  fun formatDuration(durationSeconds: Int): String {
    // Negative durations print as "0s". Example: 3725 gives "1h 2m 5s" and 3600 gives "1h 0m 0s".
    val total = durationSeconds.coerceAtLeast(0)
    val hours = total / 3600
    val minutes = (total % 3600) / 60
    val seconds = total % 60
    return when {
      hours > 0 -> "${hours}h ${minutes}m ${seconds}s"
      minutes > 0 -> "${minutes}m ${seconds}s"
      else -> "${seconds}s"
    }
  }
}
