/*
 * Turns a free-text query into a geographic point and builds timed, straight-line routes between
 * points. resolveLocation tries three sources in a fixed order and returns the first hit as a
 * ResolvedLocation: coordinate text, then the given saved points, then the cities in
 * OfflineWorldMap.loadedMapData. Coordinate text is read first as comma-separated decimal tokens,
 * then by a degrees-minutes-seconds pattern. computeDirectRoute expands a waypoint list into
 * RoutePoints by interpolating along each segment, timing every step from the travel mode's
 * default speed. The object keeps no mutable state; its only field is the compiled pattern.
 */
package com.android.tools.idea.streaming.emulator.dialogs

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Resolves and builds offline locations routes.
 */
object OfflineLocationResolver {
  /**
   * Matches latitude then longitude, each as degrees with an optional °, optional minutes (' or
   * ′), optional seconds (" or ″) and an optional hemisphere letter, separated by a comma,
   * semicolon or whitespace; groups 1–4 hold latitude parts and groups 5–8 longitude parts.
   */
  private val DMS_COORDINATE_REGEX = Regex(
    """^\s*([+-]?\d+(?:\.\d+)?)\s*°?\s*(?:(\d+(?:\.\d+)?)\s*['′]\s*)?(?:(\d+(?:\.\d+)?)\s*["″]\s*)?([NnSs])?\s*[,;\s]\s*([+-]?\d+(?:\.\d+)?)\s*°?\s*(?:(\d+(?:\.\d+)?)\s*['′]\s*)?(?:(\d+(?:\.\d+)?)\s*["″]\s*)?([EeWw])?\s*$"""
  )

  /**
   * Resolves a query to coordinates, a saved point or a known city.
   */
  fun resolveLocation(query: String, savedPoints: List<SavedPointItem> = emptyList()): ResolvedLocation? {
    val trimmed = query.trim()
    if (trimmed.isEmpty()) return null
    
    // Coordinates are tried before names, so a saved point whose name parses as coordinates is
    // never matched by that name.
    parseCoordinatesQuery(trimmed)?.let { return ResolvedLocation(it, it.formatCoordinates()) }
    
    // An exact case-insensitive name match beats any substring match in the name or description;
    // within each pass the earliest list entry wins.
    val matchedSavedPoint = savedPoints.firstOrNull { it.name.equals(trimmed, ignoreCase = true) }
      ?: savedPoints.firstOrNull { it.name.contains(trimmed, ignoreCase = true) || it.description.contains(trimmed, ignoreCase = true) }
      
    if (matchedSavedPoint != null) {
      return ResolvedLocation(
        GeoPoint(matchedSavedPoint.latitude, matchedSavedPoint.longitude, matchedSavedPoint.elevation),
        matchedSavedPoint.name,
        matchedSavedPoint
      )
    }
    
    val cities = OfflineWorldMap.loadedMapData.cities
    // Three passes of falling strictness: exact name, exact "name, region", then a substring of
    // the name, the region or the combined label.
    val placemarkMatch = cities.firstOrNull { it.name.equals(trimmed, ignoreCase = true) }
      ?: cities.firstOrNull { "${it.name}, ${it.region}".equals(trimmed, ignoreCase = true) }
      ?: cities.firstOrNull {
        it.name.contains(trimmed, ignoreCase = true) || it.region.contains(trimmed, ignoreCase = true) ||
          "${it.name}, ${it.region}".contains(trimmed, ignoreCase = true)
      }
      
    if (placemarkMatch != null) {
      return ResolvedLocation(
        GeoPoint(placemarkMatch.latitude, placemarkMatch.longitude),
        "${placemarkMatch.name}, ${placemarkMatch.region}"
      )
    }
    return null
  }

  private fun parseCoordinatesQuery(query: String): GeoPoint? {
    val trimmed = query.trim()
    // For example "48.85N, 2.35E" or "48.85, 2.35, 35" gives two or three parts; whitespace-only
    // input such as "48.85 2.35" gives one part and goes straight to the pattern below.
    val parts = trimmed.split(',').map { it.trim() }
    if (parts.size in 2..3) {
      val lat = parseDegreeToken(parts[0], isLatitude = true)
      val lon = parseDegreeToken(parts[1], isLatitude = false)
      // Without a third part the elevation is 0.0; a third part that is not a number makes ele
      // null, so the pattern below is tried instead.
      val ele = if (parts.size == 3) parts[2].toDoubleOrNull() else 0.0
      if (lat != null && lon != null && ele != null) {
        val point = GeoPoint(lat, lon, ele)
        // A parsed point that fails isValid returns null here without trying the pattern.
        return point.takeIf { it.isValid() }
      }
    }
    
    val dms = DMS_COORDINATE_REGEX.matchEntire(trimmed) ?: return null
    val latDeg = dms.groupValues[1].toDoubleOrNull() ?: return null
    val latMin = dms.groupValues[2].toDoubleOrNull() ?: 0.0
    val latSec = dms.groupValues[3].toDoubleOrNull() ?: 0.0
    val latHem = dms.groupValues[4].uppercase()
    val lonDeg = dms.groupValues[5].toDoubleOrNull() ?: return null
    val lonMin = dms.groupValues[6].toDoubleOrNull() ?: 0.0
    val lonSec = dms.groupValues[7].toDoubleOrNull() ?: 0.0
    val lonHem = dms.groupValues[8].uppercase()
    
    // Minutes and seconds must lie in [0, 60), otherwise the query is not treated as coordinates.
    if (latMin < 0.0 || latMin >= 60.0 || latSec < 0.0 || latSec >= 60.0 ||
      lonMin < 0.0 || lonMin >= 60.0 || lonSec < 0.0 || lonSec >= 60.0) return null
      
    // Example: 48° 51' 30" N gives 48 + 51/60 + 30/3600 ≈ 48.8583. Either a negative degree or S
    // makes the value negative, and "-48 S" stays negative rather than flipping twice.
    var lat = kotlin.math.abs(latDeg) + latMin / 60.0 + latSec / 3600.0
    if (latDeg < 0.0 || latHem == "S") lat = -lat
    var lon = kotlin.math.abs(lonDeg) + lonMin / 60.0 + lonSec / 3600.0
    if (lonDeg < 0.0 || lonHem == "W") lon = -lon
    
    return GeoPoint(lat, lon).takeIf { it.isValid() }
  }

  private fun parseDegreeToken(token: String, isLatitude: Boolean): Double? {
    // Example: "12.5°S" as latitude loses its °, takes S as suffix and gives -12.5. A letter from
    // the other axis, such as E on a latitude, falls to the else branch and fails to parse.
    val normalized = token.trim().removeSuffix("°").trim()
    if (normalized.isEmpty()) return null
    val suffix = normalized.last().uppercaseChar()
    val numericPart = when {
      isLatitude && suffix == 'S' -> -1.0 to normalized.dropLast(1).trim().removeSuffix("°").trim().toDoubleOrNull()
      isLatitude && suffix == 'N' -> 1.0 to normalized.dropLast(1).trim().removeSuffix("°").trim().toDoubleOrNull()
      !isLatitude && suffix == 'W' -> -1.0 to normalized.dropLast(1).trim().removeSuffix("°").trim().toDoubleOrNull()
      !isLatitude && suffix == 'E' -> 1.0 to normalized.dropLast(1).trim().removeSuffix("°").trim().toDoubleOrNull()
      else -> return normalized.toDoubleOrNull()
    }
    val sign = numericPart.first
    val value = numericPart.second ?: return null
    // The suffix alone sets the sign, so "-12.5S" and "12.5S" both give -12.5.
    return sign * kotlin.math.abs(value)
  }

  /**
   * Builds a straight-line route between two points.
   */
  fun computeDirectRoute(
    origin: GeoPoint,
    destination: GeoPoint,
    mode: TravelMode,
    originLabel: String = origin.formatCoordinates(),
    destinationLabel: String = destination.formatCoordinates(),
  ): ComputedRoute {
    // Wraps the two points as a waypoint list; the labels default to their formatted coordinates.
    return computeDirectRoute(
      waypoints = listOf(origin, destination),
      mode = mode,
      originLabel = originLabel,
      destinationLabel = destinationLabel
    )
  }

  private fun computeDirectRoute(
    waypoints: List<GeoPoint>,
    mode: TravelMode,
    originLabel: String = waypoints.firstOrNull()?.formatCoordinates().orEmpty(),
    destinationLabel: String = waypoints.lastOrNull()?.formatCoordinates().orEmpty(),
  ): ComputedRoute {
    // Throws IllegalArgumentException for fewer than two waypoints.
    require(waypoints.size >= 2) { "At least 2 waypoints are required to build a route" }
    
    // Resolve a desired average movement speed in meters per second (m/s)
    val speedMetersPerSecond = mode.defaultSpeedMetersPerSecond
    val points = mutableListOf<RoutePoint>()
    var totalDurationSeconds = 0.0
    
    // The first waypoint is emitted once with zero delay; each segment then adds only its later
    // points, so shared waypoints are not duplicated.
    points += RoutePoint(waypoints.first().latitude, waypoints.first().longitude, waypoints.first().elevation, 0.0)
    
    // Linearly interpolate 2 to 20 points along each segment, roughly one per 50 meters
    for (segmentIndex in 1 until waypoints.size) {
      val start = waypoints[segmentIndex - 1]
      val end = waypoints[segmentIndex]
      
      val segmentDistanceMeters = GeoMath.distanceMeters(start, end)
      // The floor of one second keeps the duration positive even when two waypoints coincide.
      val segmentDurationSeconds = (segmentDistanceMeters / speedMetersPerSecond).coerceAtLeast(1.0)
      totalDurationSeconds += segmentDurationSeconds
      
      // Example: 1000 m gives 1000/50 + 1 = 21, capped at 20 points (19 steps); 30 m gives
      // round(0.6) + 1 = 2 points (one step).
      val interpolatedPoints = (max(2, min(20, (segmentDistanceMeters / 50.0).roundToInt() + 1)))
      // Each step gets an equal share of the segment duration; for example, 95 s split over 19
      // steps gives 5 per step.
      val stepDelayMs = segmentDurationSeconds / (interpolatedPoints - 1)
      
      for (step in 1 until interpolatedPoints) {
        val tFraction = step.toDouble() / (interpolatedPoints - 1)
        val interpolatedLat = start.latitude + tFraction * (end.latitude - start.latitude)
        // Latitude and elevation are interpolated linearly, while longitude goes through
        // GeoMath.interpolateLongitude.
        val interpolatedLon = GeoMath.interpolateLongitude(start.longitude, end.longitude, tFraction)
        val interpolatedEle = start.elevation + tFraction * (end.elevation - start.elevation)
        points += RoutePoint(interpolatedLat, interpolatedLon, interpolatedEle, stepDelayMs)
      }
    }
    
    // The total is rounded and held at a minimum of 1.
    return ComputedRoute(
      points = points,
      totalDurationSeconds = totalDurationSeconds.roundToInt().coerceAtLeast(1),
      originLabel = originLabel,
      destinationLabel = destinationLabel,
      travelMode = mode,
    )
  }
}
