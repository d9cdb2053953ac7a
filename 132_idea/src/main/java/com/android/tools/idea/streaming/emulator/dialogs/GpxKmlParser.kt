/*
 * Turns GPX or KML XML into a flat list of Fix values, and fixes into timed RoutePoint lists.
 * parse builds a namespace-aware DOM with doctype declarations and external DTD and schema access
 * refused, then picks the reader by the root element's local name. fixesToRoutePoints is separate,
 * so callers can parse once and then derive delays.
 */
package com.android.tools.idea.streaming.emulator.dialogs

import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * Reads the locations of a GPX file (waypoints, route and track points) or a KML file (placemark points and line
 * strings), in file order.
 */
object GpxKmlParser {
  /** One location of the file, with its time when the file gives one. */
  data class Fix(
    val latitude: Double,
    val longitude: Double,
    val elevation: Double = 0.0,
    val name: String = "",
    val description: String = "",
    val time: Instant? = null,
  )

  /** Throws [IllegalArgumentException] when the file is neither well-formed GPX nor KML. */
  fun parseFile(file: Path): List<Fix> = Files.newInputStream(file).use { parse(InputSource(it)) }

  fun parse(source: InputSource): List<Fix> {
    // Namespace awareness is needed because every match uses localName, which a
    // non-namespace-aware builder leaves null; a file with a DOCTYPE fails and is reported as
    // malformed.
    val factory = DocumentBuilderFactory.newInstance().apply {
      isNamespaceAware = true
      setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
      setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "")
      setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "")
    }
    val root = try {
      factory.newDocumentBuilder().apply { setErrorHandler(null) }.parse(source).documentElement
    }
    catch (e: org.xml.sax.SAXException) {
      throw IllegalArgumentException("Malformed GPX/KML file: ${e.message}", e)
    }
    // Only the local name is checked, so the root's namespace doesn't matter; any other root is
    // rejected.
    return when (root.localName) {
      "gpx" -> parseGpx(root)
      "kml" -> parseKml(root)
      else -> throw IllegalArgumentException("Not a GPX or KML file: <${root.localName}>")
    }
  }

  /**
   * Waypoints, route and track points come out mixed in document order. A bad lat or lon fails the
   * whole file, while a bad elevation becomes 0 and a time Instant.parse rejects becomes null.
   */
  private fun parseGpx(root: Element): List<Fix> =
    root.descendants().filter { it.localName in setOf("wpt", "rtept", "trkpt") }.map { point ->
      Fix(
        latitude = point.coordinate("lat", -90.0..90.0),
        longitude = point.coordinate("lon", -180.0..180.0),
        elevation = point.childText("ele")?.toDoubleOrNull() ?: 0.0,
        name = point.childText("name").orEmpty(),
        description = point.childText("desc").orEmpty(),
        time = point.childText("time")?.let { runCatching { Instant.parse(it) }.getOrNull() },
      )
    }.toList()

  private fun parseKml(root: Element): List<Fix> =
    root.descendants().filter { it.localName == "Placemark" }.flatMap { placemark ->
      val name = placemark.childText("name").orEmpty()
      val description = placemark.childText("description").orEmpty()
      // KML tuples are lon,lat[,alt], the reverse of GPX: "-122.084,37.422,10" gives latitude
      // 37.422, longitude -122.084, elevation 10. All coordinates inside one Placemark share its
      // name and description.
      placemark.descendants().filter { it.localName == "coordinates" }.flatMap { coordinates ->
        coordinates.textContent.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.map { tuple ->
          val parts = tuple.split(',')
          val longitude = parts[0].toDoubleOrNull()?.takeIf { it in -180.0..180.0 }
          val latitude = parts.getOrNull(1)?.toDoubleOrNull()?.takeIf { it in -90.0..90.0 }
          // A missing or out-of-range value fails the whole file instead of skipping the tuple.
          require(longitude != null && latitude != null) { "Invalid KML coordinates: $tuple" }
          Fix(latitude, longitude, parts.getOrNull(2)?.toDoubleOrNull() ?: 0.0, name, description)
        }
      }
    }.toList()

  /**
   * The route through [fixes]: each point is reached after the time between the two fixes when both have one, else
   * after the straight distance at driving speed; the first point at once.
   */
  fun fixesToRoutePoints(fixes: List<Fix>): List<RoutePoint> =
    fixes.mapIndexed { i, fix ->
      val previous = fixes.getOrNull(i - 1)
      // Fixes at 10:00:00 and 10:00:30 give 30.0 s; a time going backwards gives 0, not a negative
      // delay. Without both times the delay is distance over driving speed, so 1000 m at v m/s
      // takes 1000/v s.
      val delay = when {
        previous == null -> 0.0
        previous.time != null && fix.time != null ->
          ((fix.time.toEpochMilli() - previous.time.toEpochMilli()) / 1000.0).coerceAtLeast(0.0)
        else -> GeoMath.distanceMeters(previous.latitude, previous.longitude, fix.latitude, fix.longitude) /
                TravelMode.DRIVING.defaultSpeedMetersPerSecond
      }
      RoutePoint(fix.latitude, fix.longitude, fix.elevation, delay)
    }

  private fun Element.coordinate(attribute: String, range: ClosedFloatingPointRange<Double>): Double {
    val value = getAttribute(attribute).toDoubleOrNull()
    // A missing attribute reads as a non-number, and "NaN" falls outside the range, so both fail
    // like text.
    require(value != null && value in range) { "Invalid $attribute \"${getAttribute(attribute)}\" in <$localName>" }
    return value
  }

  /**
   * Only direct children are searched; the first match wins and its text is trimmed.
   */
  private fun Element.childText(name: String): String? =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()
      .firstOrNull { it.localName == name }?.textContent?.trim()

  private fun Element.descendants(): Sequence<Element> {
    // The wildcard matches every descendant element in document order, but not this element
    // itself.
    val nodes = getElementsByTagNameNS("*", "*")
    return (0 until nodes.length).asSequence().map { nodes.item(it) as Element }
  }
}
