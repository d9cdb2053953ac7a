/*
 * Draws an offline world map as a Swing component and converts between geographic coordinates and
 * screen pixels from a center point and a fractional zoom, using GeoMath's normalized Mercator
 * coordinates scaled by GeoMath.worldSize(zoom). A left-button press either becomes a pan, once
 * the pointer moves past a threshold, or on release becomes a click reported as a GeoPoint through
 * onMapClicked. The wheel and the +/− buttons change zoom through setZoomLevel, which clamps it to
 * minZoomLevel()..16. The center, the zoom and the overlay properties are shared state read by
 * every paint method, and each overlay setter repaints. paintComponent paints its layers in a
 * fixed order, so later layers cover earlier ones.
 */
package com.android.tools.idea.streaming.emulator.dialogs

import com.android.tools.idea.streaming.StreamingBundle
import com.intellij.ide.setToolTipText
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.ui.JBColor
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Point
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.swing.JButton
import javax.swing.JComponent
import kotlin.math.*

/**
 * A map panel drawing an offline world map with zoom and pan support.
 * Shows the device location dot, a red marker pin for the selected point, saved points and a route.
 */
internal class MapPanel(
  private val onMapClicked: (GeoPoint) -> Unit = {},
) : JComponent() {
  companion object {
    private const val PREFERRED_WIDTH = 340
    private const val PREFERRED_HEIGHT = 360
    private const val MIN_WIDTH = 240
    private const val MIN_HEIGHT = 220
    private const val ZOOM_BUTTON_SIZE = 28
    private const val ZOOM_BUTTON_MARGIN = 10
    /**
     * Given in unscaled pixels and scaled at use. A press only turns into a pan after the pointer
     * has moved more than this far from where it was pressed. Until then, a release counts as a
     * click.
     */
    private const val DRAG_THRESHOLD_PX = 4

    private val DEVICE_DOT_COLOR = Color(66, 134, 245)
    private val PIN_COLOR = Color(234, 67, 53)
    private val SAVED_POINT_COLOR = Color(251, 188, 4)
    private val ROUTE_LINE_COLOR = Color(66, 133, 244)
    private val ORIGIN_COLOR = Color(52, 168, 83)
    private val DESTINATION_COLOR = Color(234, 67, 53)
    /**
     * Candidate scale-bar lengths. They must stay in ascending order, because paintScaleBar picks
     * the rounded-up length with firstOrNull and the rounded-down length with lastOrNull.
     */
    private val SCALE_STEPS_METERS = doubleArrayOf(
      10.0, 20.0, 50.0, 100.0, 200.0, 500.0, 1_000.0, 2_000.0, 5_000.0, 10_000.0, 20_000.0, 50_000.0,
      100_000.0, 200_000.0, 500_000.0, 1_000_000.0, 2_000_000.0, 5_000_000.0
    )
    val DEFAULT_NAME_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss", Locale.US)
  }

  // Only panTo, fitBounds and panByPixels change the center. panTo clamps latitude to
  // ±85.05112878, the usual Web Mercator limit.
  var center: GeoPoint = GeoPoint.DEFAULT
    private set
  // Fractional zoom level. setZoomLevel keeps it between minZoomLevel() and 16. setBounds and
  // doLayout raise it when a resize increases the minimum.
  var zoom: Double = 5.0
    private set

  // Each overlay property below repaints on assignment, so callers never need to call repaint
  // themselves.
  var deviceLocation: GeoPoint? = null
    set(value) { field = value; repaint() }

  var selectedPoint: GeoPoint? = null
    set(value) { field = value; repaint() }

  // paintSavedPoints destructures each item into name, latitude, longitude and elevation, relying
  // on that component order.
  var savedPoints: List<SavedPointItem> = emptyList()
    set(value) { field = value; repaint() }

  var routeOrigin: GeoPoint? = null
    set(value) { field = value; repaint() }
  var routeDestination: GeoPoint? = null
    set(value) { field = value; repaint() }
  var routePoints: List<GeoPoint> = emptyList()
    set(value) { field = value; repaint() }

  // Each button steps one whole level from the current fractional zoom, so zoom 3.4 becomes 4.4
  // rather than snapping to 4. setZoomLevel then clamps the result.
  private val zoomInButton = createZoomButton("+", StreamingBundle.message("location.dialog.zoom.in"), "zoomInButton") {
    setZoomLevel(zoom + 1.0)
  }
  val zoomOutButton = createZoomButton("−", StreamingBundle.message("location.dialog.zoom.out"), "zoomOutButton") {
    setZoomLevel(zoom - 1.0)
  }
  // dragStartPoint is non-null only between a left-button press and the next release.
  // dragLastPoint follows the pointer so that each drag event pans by its own increment.
  private var dragStartPoint: Point? = null
  private var dragLastPoint: Point? = null
  private var wasDragged = false

  init {
    // With no layout manager, doLayout positions the two zoom buttons by hand.
    layout = null
    isOpaque = true
    isFocusable = true
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    add(zoomInButton)
    add(zoomOutButton)

    addMouseListener(object : MouseAdapter() {
      override fun mousePressed(e: MouseEvent) {
        if (e.button == MouseEvent.BUTTON1) {
          // Takes keyboard focus on press. The zoom buttons are not focusable, so focus stays on
          // the map.
          requestFocusInWindow()
          dragStartPoint = e.point
          dragLastPoint = e.point
          wasDragged = false
        }
      }

      override fun mouseReleased(e: MouseEvent) {
        // A release counts as a click only when a left-button press started it and the drag
        // threshold was never crossed. Every release then clears the drag state.
        if (e.button == MouseEvent.BUTTON1 && !wasDragged && dragStartPoint != null) {
          val clickedGeo = pixelToGeoPoint(e.x.toDouble(), e.y.toDouble())
          onMapClicked(clickedGeo)
        }
        dragStartPoint = null
        dragLastPoint = null
        wasDragged = false
      }
    })

    addMouseMotionListener(object : MouseAdapter() {
      override fun mouseDragged(e: MouseEvent) {
        val last = dragLastPoint ?: return
        val start = dragStartPoint ?: return
        // The distance is measured from the press point, not from the last point, so slow
        // movements add up until they cross the threshold. Once crossed, wasDragged stays true
        // until release.
        if (!wasDragged && start.distance(e.point) > JBUIScale.scale(DRAG_THRESHOLD_PX)) {
          wasDragged = true
        }
        if (wasDragged) {
          // The delta is taken from the previous event, not from the start. It is negated because
          // dragging the content right must move the view center west. For example, a 10 px drag
          // to the right pans the center by −10 px.
          val dx = e.x - last.x
          val dy = e.y - last.y
          dragLastPoint = e.point
          panByPixels(-dx.toDouble(), -dy.toDouble())
        }
      }
    })

    // Each wheel event changes zoom by exactly one level, whatever the rotation's magnitude.
    // Negative rotation zooms in.
    addMouseWheelListener { e ->
      val rotation = e.wheelRotation
      if (rotation < 0) {
        setZoomLevel(zoom + 1.0)
      }
      else if (rotation > 0) {
        setZoomLevel(zoom - 1.0)
      }
    }
  }

  fun panTo(point: GeoPoint) {
    // Invalid points are ignored, leaving the view unchanged.
    if (!point.isValid) {
      return
    }
    center = GeoPoint(
        latitude = point.latitude.coerceIn(-85.05112878, 85.05112878),
        longitude = point.longitude.coerceIn(-180.0, 180.0),
        elevation = point.elevation)
    repaint()
  }

  // Centers and zooms the view so that all valid points fit. One valid point only pans, and an
  // empty or all-invalid list does nothing.
  fun fitBounds(points: List<GeoPoint>) {
    val valid = points.filter { it.isValid }
    if (valid.isEmpty()) {
      return
    }
    if (valid.size == 1) {
      panTo(valid[0])
      return
    }

    val minLat = valid.minOf { it.latitude }
    val maxLat = valid.maxOf { it.latitude }
    val minNormY = GeoMath.latToNormalizedY(maxLat) // north has smaller y on Mercator map
    val maxNormY = GeoMath.latToNormalizedY(minLat)
    val centerLat = GeoMath.normalizedYToLat((minNormY + maxNormY) / 2.0)

    // Longitudes are unwrapped by walking the list in order and adding the shortest delta between
    // neighbours, so a set that crosses the antimeridian stays contiguous. For example, 170 then
    // −170 adds +20, giving an unwrapped range of 170..190, a span of 20 and a center of 180 after
    // wrapping. The result depends on list order.
    var minUnwrappedLon = valid[0].longitude
    var maxUnwrappedLon = valid[0].longitude
    var currentUnwrappedLon = valid[0].longitude
    for (i in 1 until valid.size) {
      currentUnwrappedLon += GeoMath.shortestDeltaLongitude(valid[i - 1].longitude, valid[i].longitude)
      if (currentUnwrappedLon < minUnwrappedLon) {
        minUnwrappedLon = currentUnwrappedLon
      }
      if (currentUnwrappedLon > maxUnwrappedLon) {
        maxUnwrappedLon = currentUnwrappedLon
      }
    }
    // The span is capped at a full turn so that lonSpan / 360 never goes past 1.
    val lonSpan = (maxUnwrappedLon - minUnwrappedLon).coerceAtMost(360.0)
    val centerLon = GeoMath.wrapLongitude((minUnwrappedLon + maxUnwrappedLon) / 2.0)

    // Fits the points into 75% of the view, leaving a margin around them. Before the first layout,
    // the scaled preferred size stands in for the real size.
    val viewW = ((if (width > 0) width else JBUIScale.scale(PREFERRED_WIDTH)) * 0.75)
    val viewH = ((if (height > 0) height else JBUIScale.scale(PREFERRED_HEIGHT)) * 0.75)
    // The floors of 1e-6 stop points with the same latitude or longitude from giving a zero
    // extent.
    val dx = (lonSpan / 360.0).coerceAtLeast(1e-6)
    val dy = (maxNormY - minNormY).coerceAtLeast(1e-6)

    val minZoom = minZoomLevel()
    var bestZoom = minZoom
    // Tries whole zooms from 16 down and takes the first, which is the deepest, where both
    // normalized extents times the world size fit the view. The loop stops once z drops below
    // minZoom, and if nothing fits bestZoom stays at minZoom.
    for (z in 16 downTo 1) {
      val zDouble = z.toDouble()
      if (zDouble < minZoom) break
      val worldPixels = GeoMath.worldSize(zDouble)
      if (dx * worldPixels <= viewW && dy * worldPixels <= viewH) {
        bestZoom = zDouble
        break
      }
    }

    // The new center is built without elevation.
    center = GeoPoint(centerLat, centerLon)
    setZoomLevel(bestZoom)
    // setZoomLevel repaints only when the zoom actually changes, so this repaint covers a change
    // of center alone.
    repaint()
  }

  // Inverse of coordinatesToPixel: offsets the pixel from the view center in world pixels. Y is
  // clamped to the world's height so the latitude stays on the map, while x is passed through
  // unclamped. Both results are rounded to 6 decimal places, so 12.3456789 becomes 12.345679.
  fun pixelToGeoPoint(px: Double, py: Double): GeoPoint {
    val w = if (width > 0) width else JBUIScale.scale(PREFERRED_WIDTH)
    val h = if (height > 0) height else JBUIScale.scale(PREFERRED_HEIGHT)
    val worldSize = GeoMath.worldSize(zoom)
    val centerWorldX = GeoMath.lonToNormalizedX(center.longitude) * worldSize
    val centerWorldY = GeoMath.latToNormalizedY(center.latitude) * worldSize
    val targetWorldX = centerWorldX + (px - w / 2.0)
    val targetWorldY = (centerWorldY + (py - h / 2.0)).coerceIn(0.0, worldSize)

    val lat = GeoMath.normalizedYToLat(targetWorldY / worldSize)
    val normX = targetWorldX / worldSize
    val lon = GeoMath.normalizedXToLon(normX)
    return GeoPoint(
        latitude = (lat * 1_000_000).roundToInt() / 1_000_000.0,
        longitude = (lon * 1_000_000).roundToInt() / 1_000_000.0)
  }

  // Public Int entry point. The Double overload below does the clamping.
  fun setZoomLevel(newZoom: Int) {
    setZoomLevel(newZoom.toDouble())
  }

  private fun setZoomLevel(newZoom: Double) {
    // Buttons are updated even when the zoom does not change, because the minimum zoom depends on
    // the panel size and can move without any zoom change.
    val clamped = newZoom.coerceIn(minZoomLevel(), 16.0)
    if (kotlin.math.abs(zoom - clamped) > 1e-6) {
      zoom = clamped
      updateZoomButtons()
      repaint()
    }
    else {
      updateZoomButtons()
    }
  }

  private fun updateZoomButtons() {
    // The 1e-6 tolerance stops float error near the limits from leaving a button enabled that can
    // no longer change the zoom.
    zoomInButton.isEnabled = zoom < 16.0 - 1e-6
    zoomOutButton.isEnabled = zoom > minZoomLevel() + 1e-6
  }

  private fun createZoomButton(text: String, tooltip: String, buttonName: String, action: () -> Unit): JButton {
    return JButton(text).apply {
      name = buttonName
      setToolTipText(HtmlChunk.text(tooltip))
      // Not focusable, so clicking a zoom button leaves keyboard focus on the map.
      isFocusable = false
      font = JBFont.regular().asBold()
      margin = JBUI.emptyInsets()
      cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)
      addActionListener { action() }
    }
  }

  // A resize can raise minZoomLevel(). The zoom is raised directly here, without going through
  // setZoomLevel, and the button states are refreshed.
  override fun setBounds(x: Int, y: Int, width: Int, height: Int) {
    super.setBounds(x, y, width, height)
    val minZoom = minZoomLevel()
    if (zoom < minZoom) zoom = minZoom
    updateZoomButtons()
  }

  // Repeats the zoom floor check. It then stacks zoom-in above zoom-out at the bottom-right corner
  // with a 4 px gap. coerceAtLeast keeps both buttons inside the margin when the panel is smaller
  // than the buttons need.
  override fun doLayout() {
    val minZoom = minZoomLevel()
    if (zoom < minZoom) zoom = minZoom
    updateZoomButtons()

    val btnSize = JBUIScale.scale(ZOOM_BUTTON_SIZE)
    val margin = JBUIScale.scale(ZOOM_BUTTON_MARGIN)
    val x = (width - btnSize - margin).coerceAtLeast(margin)
    val yOut = (height - btnSize - margin).coerceAtLeast(margin)
    val yIn = (yOut - btnSize - JBUIScale.scale(4)).coerceAtLeast(margin)
    zoomInButton.setBounds(x, yIn, btnSize, btnSize)
    zoomOutButton.setBounds(x, yOut, btnSize, btnSize)
  }

  override fun getPreferredSize(): Dimension = if (isPreferredSizeSet()) super.getPreferredSize() else JBUI.size(PREFERRED_WIDTH, PREFERRED_HEIGHT)
  override fun getMinimumSize(): Dimension = JBUI.size(MIN_WIDTH, MIN_HEIGHT)

  /**
   * Returns the smallest zoom at which the world spans at least the full view width
   * and the band between 60°S and 60°N spans at least the full view height.
   */
  private fun minZoomLevel(): Double {
    // Uses the scaled preferred size until the panel has a real size.
    val w = (if (width > 0) width else JBUIScale.scale(PREFERRED_WIDTH)).toDouble()
    val h = (if (height > 0) height else JBUIScale.scale(PREFERRED_HEIGHT)).toDouble()
    val maxLatHalfSpan = 60.0
    val maxNormYSpan = GeoMath.latToNormalizedY(-maxLatHalfSpan) - GeoMath.latToNormalizedY(maxLatHalfSpan)
    // The larger requirement wins: either the world must cover the view width, or the 60° band
    // must cover the view height. Solving 256·2^z = minWorldSize for z gives the zoom, which is
    // then clamped to 1..16.
    val minWorldSize = max(h / maxNormYSpan, w)
    val z = ln(minWorldSize / 256.0) / ln(2.0)
    return z.coerceIn(1.0, 16.0)
  }

  // The normalized x is not wrapped here, and the y is clamped to 0..1 so panning cannot move the
  // center past the top or bottom of the map.
  private fun panByPixels(deltaX: Double, deltaY: Double) {
    val worldSize = GeoMath.worldSize(zoom)
    val normX = GeoMath.lonToNormalizedX(center.longitude) + deltaX / worldSize
    val normY = (GeoMath.latToNormalizedY(center.latitude) + deltaY / worldSize).coerceIn(0.0, 1.0)
    center = GeoPoint(
      latitude = GeoMath.normalizedYToLat(normY),
      longitude = GeoMath.normalizedXToLon(normX),
      elevation = center.elevation
    )
    repaint()
  }

  private fun geoPointToPixel(point: GeoPoint): Point =
      coordinatesToPixel(latitude = point.latitude, longitude = point.longitude)

  // Projects a point relative to the view center in world pixels. deltaX is folded into ±half a
  // world so the point is drawn at its nearest copy: with the center at longitude 170, longitude
  // −170 appears 20° east, not 340° west. Y is not folded.
  private fun coordinatesToPixel(latitude: Double, longitude: Double): Point {
    val w = if (width > 0) width else JBUIScale.scale(PREFERRED_WIDTH)
    val h = if (height > 0) height else JBUIScale.scale(PREFERRED_HEIGHT)
    val worldSize = GeoMath.worldSize(zoom)
    val centerWorldX = GeoMath.lonToNormalizedX(center.longitude) * worldSize
    val centerWorldY = GeoMath.latToNormalizedY(center.latitude) * worldSize
    val pointWorldX = GeoMath.lonToNormalizedX(longitude) * worldSize
    val pointWorldY = GeoMath.latToNormalizedY(latitude) * worldSize

    var deltaX = pointWorldX - centerWorldX
    if (deltaX > worldSize / 2.0) deltaX -= worldSize
    if (deltaX < -worldSize / 2.0) deltaX += worldSize
    val px = (w / 2.0 + deltaX).roundToInt()
    val py = (h / 2.0 + (pointWorldY - centerWorldY)).roundToInt()
    return Point(px, py)
  }

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    // Works on a copy of the Graphics so the hints, strokes and fonts set by the layers do not
    // leak to the caller. The finally block disposes of the copy.
    val g2 = g.create() as Graphics2D
    try {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

      val isDark = !JBColor.isBright()
      // Same color as oceanFill in paintLandPolygons, so the background itself reads as ocean and
      // lakes blend into it.
      g2.color = if (isDark) Color(30, 38, 49) else Color(216, 232, 245)
      g2.fillRect(0, 0, width, height)

      // Layer order decides what covers what: land, grid, cities, saved points, route, waypoints,
      // device dot, pin, then the scale bar, the footer and the border on top.
      paintLandPolygons(g2, isDark)
      paintGraticule(g2, isDark)
      paintWorldCities(g2, isDark)
      paintSavedPoints(g2, isDark)
      paintRoute(g2)

      routeOrigin?.let { paintWaypointMarker(g2, it, ORIGIN_COLOR) }
      routeDestination?.let { paintWaypointMarker(g2, it, DESTINATION_COLOR) }

      deviceLocation?.let { paintDeviceLocationDot(g2, it) }
      selectedPoint?.let { paintPinMarker(g2, it) }
      paintScaleBar(g2, isDark)
      paintCoordinatesFooter(g2, isDark)
      g2.color = JBColor.border()
      g2.drawRect(0, 0, width - 1, height - 1)
    }
    finally {
      g2.dispose()
    }
  }

  private fun paintLandPolygons(g2: Graphics2D, isDark: Boolean) {
    val worldSize = GeoMath.worldSize(zoom)
    val centerWorldX = GeoMath.lonToNormalizedX(center.longitude) * worldSize
    val centerWorldY = GeoMath.latToNormalizedY(center.latitude) * worldSize
    val topLeftWorldX = centerWorldX - width / 2.0
    val topLeftWorldY = centerWorldY - height / 2.0

    // Colors:
    //   ocean       = background, also used to fill lakes
    //   land        = landPolygons and lake island fill
    //   coastline   = stroke around land and lake polygons
    val oceanFill = if (isDark) Color(30, 38, 49) else Color(216, 232, 245)
    val landFill = if (isDark) Color(45, 53, 59) else Color(241, 239, 233)
    val coastStroke = if (isDark) Color(69, 82, 92) else Color(179, 193, 206)

    g2.stroke = BasicStroke(JBUIScale.scale(1.0f))
    // Without loaded map data, only the ocean background remains under the other layers.
    val mapData = OfflineWorldMap.loadedMapDataOrNull ?: return

    // Paints every horizontal copy of the world that can reach the view, plus one extra copy on
    // each side. For example, with topLeftWorldX −100, width 340 and world size 512, wraps −2..1
    // are painted.
    val minWrap = floor(topLeftWorldX / worldSize).toInt() - 1
    val maxWrap = floor((topLeftWorldX + width) / worldSize).toInt() + 1
    for (wrap in minWrap..maxWrap) {
      val wrapOffsetX = wrap * worldSize
      paintPolygonGroup(g2, mapData.landPolygons, worldSize, wrapOffsetX, topLeftWorldX, topLeftWorldY, landFill, coastStroke)
      // The order is needed: lakes are filled with ocean color over land, then lake islands are
      // filled with land color over the lakes.
      paintPolygonGroup(g2, mapData.lakePolygons, worldSize, wrapOffsetX, topLeftWorldX, topLeftWorldY, oceanFill, coastStroke)
      paintPolygonGroup(g2, mapData.lakeIslandPolygons, worldSize, wrapOffsetX, topLeftWorldX, topLeftWorldY, landFill, coastStroke)
    }
  }

  private fun paintPolygonGroup(
    g2: Graphics2D,
    polygons: List<OfflineWorldMap.MapPolygon>,
    worldSize: Double,
    wrapOffsetX: Double,
    topLeftWorldX: Double,
    topLeftWorldY: Double,
    fillColor: Color,
    strokeColor: Color
  ) {
    val viewRight = width.toDouble()
    val viewBottom = height.toDouble()
    for (poly in polygons) {
      // Culls each polygon by its bounding box in screen pixels before building a path.
      val sxMin = poly.minNormX * worldSize + wrapOffsetX - topLeftWorldX
      val sxMax = poly.maxNormX * worldSize + wrapOffsetX - topLeftWorldX
      if (sxMax < 0.0 || sxMin > viewRight) continue
      val syMin = poly.minNormY * worldSize - topLeftWorldY
      val syMax = poly.maxNormY * worldSize - topLeftWorldY
      if (syMax < 0.0 || syMin > viewBottom) continue

      // Coordinates are interleaved normalized x,y pairs. Fewer than 6 values means fewer than
      // three vertices, which cannot form an area.
      val coords = poly.normCoords
      if (coords.size < 6) continue
      val path = Path2D.Double()
      var i = 0
      while (i < coords.size) {
        val sx = coords[i] * worldSize + wrapOffsetX - topLeftWorldX
        val sy = coords[i + 1] * worldSize - topLeftWorldY
        if (i == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
        i += 2
      }
      path.closePath()
      g2.color = fillColor
      g2.fill(path)
      g2.color = strokeColor
      g2.draw(path)
    }
  }

  private fun paintGraticule(g2: Graphics2D, isDark: Boolean) {
    val worldSize = GeoMath.worldSize(zoom)
    val centerWorldX = GeoMath.lonToNormalizedX(center.longitude) * worldSize
    val centerWorldY = GeoMath.latToNormalizedY(center.latitude) * worldSize
    val topLeftWorldX = centerWorldX - width / 2.0
    val topLeftWorldY = centerWorldY - height / 2.0
    val stepDeg = graticuleStepDegrees(zoom)
    val gridColor = if (isDark) Color(56, 68, 82, 130) else Color(154, 180, 204, 130)
    val majorGridColor = if (isDark) Color(82, 100, 120, 180) else Color(110, 143, 174, 180)
    val labelColor = if (isDark) Color(138, 153, 173) else Color(82, 105, 128)
    g2.font = JBFont.small()
    val fm = g2.fontMetrics
    g2.stroke = BasicStroke(1.0f)

    // Screen y grows southward, so the top edge gives the maximum latitude. Clamping to 0..1
    // handles views that extend past the poles.
    val maxLat = GeoMath.normalizedYToLat((topLeftWorldY / worldSize).coerceIn(0.0, 1.0))
    val minLat = GeoMath.normalizedYToLat(((topLeftWorldY + height) / worldSize).coerceIn(0.0, 1.0))
    // floor makes both ends inclusive, so lines just outside the view can be produced. The sy
    // check below drops them.
    val startLatIdx = floor(minLat / stepDeg).toInt()
    val endLatIdx = floor(maxLat / stepDeg).toInt()
    for (idx in startLatIdx..endLatIdx) {
      val lat = idx * stepDeg
      if (lat !in -85.0..85.0) continue
      val sy = (GeoMath.latToNormalizedY(lat) * worldSize - topLeftWorldY).roundToInt()
      if (sy !in 0..height) continue
      g2.color = if (abs(lat) < 1e-6) majorGridColor else gridColor
      g2.drawLine(0, sy, width, sy)
      // Latitude labels stay at least 16 px from the top and 28 px from the bottom, clear of the
      // strip where the scale bar and the coordinates footer are drawn.
      if (sy in JBUIScale.scale(16)..(height - JBUIScale.scale(28))) {
        g2.color = labelColor
        g2.drawString(formatDegreeLabel(lat, true, stepDeg), JBUIScale.scale(4), sy - JBUIScale.scale(2))
      }
    }

    // Longitude is linear in world x, so the visible range is computed unwrapped and may run past
    // ±180 on repeated copies.
    val minLonUnwrapped = topLeftWorldX / worldSize * 360.0 - 180.0
    val maxLonUnwrapped = (topLeftWorldX + width) / worldSize * 360.0 - 180.0
    val startLonIdx = floor(minLonUnwrapped / stepDeg).toInt()
    val endLonIdx = floor(maxLonUnwrapped / stepDeg).toInt()
    for (idx in startLonIdx..endLonIdx) {
      val lonUnwrapped = idx * stepDeg
      val sx = ((lonUnwrapped + 180.0) / 360.0 * worldSize - topLeftWorldX).roundToInt()
      if (sx !in 0..width) continue
      // Wraps the label into −180..180: an unwrapped 190 becomes (370 mod 360) − 180 = −170. The
      // line at 0° gets the major color on every copy.
      val wrappedLon = (lonUnwrapped + 180.0).mod(360.0) - 180.0
      g2.color = if (abs(wrappedLon) < 1e-6) majorGridColor else gridColor
      g2.drawLine(sx, 0, sx, height)
      if (sx in JBUIScale.scale(24)..(width - JBUIScale.scale(48))) {
        g2.color = labelColor
        g2.drawString(formatDegreeLabel(wrappedLon, false, stepDeg), sx + JBUIScale.scale(3), fm.ascent + JBUIScale.scale(3))
      }
    }
  }

  private fun graticuleStepDegrees(zoom: Double): Double {
    // Adding 0.25 before truncating rounds up only within a quarter level. Zoom 4.75 gives 5 (5°),
    // and 4.7 gives 4 (10°).
    val z = (zoom + 0.25).toInt()
    return when {
      z <= 2 -> 30.0
      z == 3 -> 15.0
      z == 4 -> 10.0
      z == 5 -> 5.0
      z in 6..7 -> 2.0
      z == 8 -> 1.0
      z == 9 -> 0.5
      z == 10 -> 0.2
      z == 11 -> 0.1
      z == 12 -> 0.05
      z == 13 -> 0.02
      z == 14 -> 0.01
      else -> 0.005
    }
  }

  private fun formatDegreeLabel(value: Double, isLat: Boolean, stepDeg: Double): String {
    // Zero gets no hemisphere letter, and negative values show as their absolute value with S or
    // W.
    val hemi = when {
      abs(value) < 1e-6 -> ""
      isLat -> if (value > 0) "N" else "S"
      else -> if (value > 0) "E" else "W"
    }
    // Decimals follow the grid step, so labels match the grid's precision: a step of 0.05 gives
    // two decimals, as in 0.05°S.
    val decimals = when {
      stepDeg >= 1.0 -> 0
      stepDeg >= 0.1 -> 1
      stepDeg >= 0.01 -> 2
      else -> 3
    }
    val format = "%." + decimals + "f°%s"
    return String.format(Locale.US, format, abs(value), hemi)
  }

  private fun paintWorldCities(g2: Graphics2D, isDark: Boolean) {
    val dotColor = if (isDark) Color(154, 168, 184) else Color(95, 107, 122)
    val capitalDotColor = if (isDark) Color(189, 204, 222) else Color(61, 74, 89)
    val textColor = if (isDark) Color(189, 198, 209) else Color(60, 69, 82)
    val haloColor = if (isDark) Color(30, 38, 49, 200) else Color(241, 239, 233, 200)
    g2.font = JBFont.small()
    val fm = g2.fontMetrics
    val textH = fm.ascent
    val regularRadius = JBUIScale.scale(2.5f).toDouble()
    val capitalRadius = JBUIScale.scale(3.0f).toDouble()
    val labelGap = JBUIScale.scale(5)
    // Labels are given more padding when zoomed out (below 3.5), where cities are dense, which
    // spaces the labels further apart.
    val padX = JBUIScale.scale(if (zoom < 3.5) 5 else 2).toDouble()
    val padY = JBUIScale.scale(if (zoom < 3.5) 3 else 1).toDouble()
    val marginX = JBUIScale.scale(4)
    val marginTop = JBUIScale.scale(14)
    val marginBottom = JBUIScale.scale(28)
    val occupiedRects = ArrayList<Rectangle2D.Double>(128)

    // Only the visible latitude range is computed here; longitude is checked in pixel space.
    val worldSize = GeoMath.worldSize(zoom)
    val centerWorldY = GeoMath.latToNormalizedY(center.latitude) * worldSize
    val topLeftWorldY = centerWorldY - height / 2.0
    val maxLat = GeoMath.normalizedYToLat((topLeftWorldY / worldSize).coerceIn(0.0, 1.0))
    val minLat = GeoMath.normalizedYToLat(((topLeftWorldY + height) / worldSize).coerceIn(0.0, 1.0))

    // Pass 1: collect cities that are shown at this zoom and lie inside the view.
    data class VisibleCity(
      val city: OfflineWorldMap.WorldCity,
      val pt: Point,
      val r: Double,
      val dotRect: Rectangle2D.Double,
    )
    val mapData = OfflineWorldMap.loadedMapDataOrNull ?: return
    val visibleCities = ArrayList<VisibleCity>()
    for (city in mapData.cities) {
      // Each city has its own minimum zoom below which it is hidden.
      if (zoom < city.minZoom) continue
      val latitude = city.latitude
      // This cheap latitude check runs before the projection. The pixel check below handles
      // longitude and wrapping.
      if (latitude < minLat || latitude > maxLat) continue
      val pt = coordinatesToPixel(city.latitude, city.longitude)
      if (pt.x !in 0..width || pt.y !in 0..height) continue
      val r = if (city.isCapital) capitalRadius else regularRadius
      // The dot's box is padded by 1 px on each side. Cities are tested in list order, so an
      // earlier city in mapData.cities wins a dot collision.
      val dotRect = Rectangle2D.Double(pt.x - r - 1.0, pt.y - r - 1.0, (r + 1.0) * 2.0, (r + 1.0) * 2.0)
      // Skip cities whose dots would overlap the dot of an already collected city.
      if (visibleCities.any { it.dotRect.intersects(dotRect) }) continue
      visibleCities.add(VisibleCity(city, pt, r, dotRect))
    }

    // Pass 2: place labels with look-ahead — prefer the candidate that leaves
    // the most room for the labels of the cities that follow.
    for (i in visibleCities.indices) {
      val vc = visibleCities[i]
      val city = vc.city
      val pt = vc.pt
      val r = vc.r
      val dotRect = vc.dotRect

      // Skip cities whose dot is covered by an already placed dot or label.
      if (occupiedRects.any { it.intersects(dotRect) }) continue

      val textW = fm.stringWidth(city.name)
      // Candidate positions are tried in order: right, left, below and above the dot. The y values
      // are text baselines, which is why ly − textH is the label's top.
      val candidates = arrayOf(
        intArrayOf(pt.x + labelGap, pt.y + textH / 2 - 1),
        intArrayOf(pt.x - labelGap - textW, pt.y + textH / 2 - 1),
        intArrayOf(pt.x - textW / 2, pt.y + labelGap + textH),
        intArrayOf(pt.x - textW / 2, pt.y - labelGap),
      )

      var placedX = Int.MIN_VALUE
      var placedY = Int.MIN_VALUE
      var placedRect: Rectangle2D.Double? = null
      var bestFirstHitIndex = -1
      for (cand in candidates) {
        val lx = cand[0]
        val ly = cand[1]
        // Candidates that would run past the side margins, above marginTop or into the bottom
        // strip are rejected.
        if (lx < marginX || lx + textW > width - marginX || ly - textH < marginTop || ly > height - marginBottom) continue
        val rect = Rectangle2D.Double(lx - padX, ly - textH - padY, textW + padX * 2.0, textH + padY * 2.0)
        if (occupiedRects.any { it.intersects(rect) }) continue
        // Score: how long until placing this label hits a later city's dot? A
        // high score means subsequent labels still have room — pick it. Pick
        // the FIRST candidate (in fixed order) on ties.
        var firstHitIndex = Int.MAX_VALUE
        for (j in (i + 1) until visibleCities.size) {
          // Later dots already covered by reserved rectangles are ignored, because those cities
          // will be skipped anyway.
          if (occupiedRects.any { it.intersects(visibleCities[j].dotRect) }) continue
          if (rect.intersects(visibleCities[j].dotRect)) {
            firstHitIndex = j
            break
          }
        }
        // A strict comparison keeps the earlier candidate on ties. Int.MAX_VALUE means the label
        // hits no later dot still in play.
        if (firstHitIndex > bestFirstHitIndex) {
          bestFirstHitIndex = firstHitIndex
          placedX = lx
          placedY = ly
          placedRect = rect
          if (firstHitIndex == Int.MAX_VALUE) break  // can't do better
        }
      }
      // When no candidate fits, the city is dropped: neither its dot nor its label is drawn or
      // reserved.
      if (placedRect == null) continue

      // Reserve both the dot and the label so a later city's
      // label can't end up overlapping this one.
      occupiedRects.add(dotRect)
      occupiedRects.add(placedRect)

      g2.color = if (city.isCapital) capitalDotColor else dotColor
      g2.fill(Ellipse2D.Double(pt.x - r, pt.y - r, r * 2, r * 2))
      g2.color = haloColor
      // The halo is the same text drawn 1 px down and right in a translucent color underneath, to
      // keep it readable over the grid and land.
      g2.drawString(city.name, placedX + 1, placedY + 1)
      g2.color = textColor
      g2.drawString(city.name, placedX, placedY)
    }
  }

  private fun paintSavedPoints(g2: Graphics2D, isDark: Boolean) {
    if (savedPoints.isEmpty()) {
      return
    }
    // Each saved point is a white ring 1.5 px wide around a filled dot.
    val r = JBUIScale.scale(4.5f).toDouble()
    val labelColor = if (isDark) Color(232, 234, 237) else Color(32, 33, 36)
    g2.font = JBFont.small()
    for (item in savedPoints) {
      val (name, latitude, longitude, elevation) = item
      val pt = geoPointToPixel(GeoPoint(latitude, longitude, elevation))
      // A 20 px slack around the view lets markers near an edge be drawn partly rather than
      // popping out of view.
      if (pt.x !in -20..(width + 20) || pt.y !in -20..(height + 20)) continue
      g2.color = Color.WHITE
      g2.fill(Ellipse2D.Double(pt.x - r - 1.5, pt.y - r - 1.5, (r + 1.5) * 2, (r + 1.5) * 2))
      g2.color = SAVED_POINT_COLOR
      g2.fill(Ellipse2D.Double(pt.x - r, pt.y - r, r * 2, r * 2))
      if (name.isNotBlank()) {
        g2.color = labelColor
        // The name sits 7 px right of the dot, with its baseline 4 px below the dot's center.
        g2.drawString(name, pt.x + JBUIScale.scale(7), pt.y + JBUIScale.scale(4))
      }
    }
  }

  private fun paintRoute(g2: Graphics2D) {
    // A route needs at least two points to form a line.
    if (routePoints.size < 2) {
      return
    }
    val path = Path2D.Double()
    for (i in routePoints.indices) {
      // Each point is projected independently to its nearest world copy.
      val pt = geoPointToPixel(routePoints[i])
      if (i == 0) {
        path.moveTo(pt.x.toDouble(), pt.y.toDouble())
      }
      else {
        path.lineTo(pt.x.toDouble(), pt.y.toDouble())
      }
    }
    // A wider translucent casing is stroked first, then the narrower route line over it, giving
    // the line an outline.
    val casing = Color(25, 82, 184, 200)
    g2.color = casing
    g2.stroke = BasicStroke(JBUIScale.scale(6.0f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
    g2.draw(path)
    g2.color = ROUTE_LINE_COLOR
    g2.stroke = BasicStroke(JBUIScale.scale(4.0f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
    g2.draw(path)
  }

  private fun paintWaypointMarker(g2: Graphics2D, point: GeoPoint, fillColor: Color) {
    val pt = geoPointToPixel(point)
    // A white ring 2 px wide around a filled colored dot. Origin and destination differ only in
    // color.
    val r = JBUIScale.scale(6).toDouble()
    g2.color = Color.WHITE
    g2.fill(Ellipse2D.Double(pt.x - r - 2, pt.y - r - 2, (r + 2) * 2, (r + 2) * 2))
    g2.color = fillColor
    g2.fill(Ellipse2D.Double(pt.x - r, pt.y - r, r * 2, r * 2))
  }

  private fun paintDeviceLocationDot(g2: Graphics2D, point: GeoPoint) {
    val pt = geoPointToPixel(point)
    val haloRadius = JBUIScale.scale(10).toDouble()
    val dotRadius = JBUIScale.scale(6).toDouble()
    // Three layers from the outside in: a translucent dark halo of radius 10, a white ring and the
    // blue dot of radius 6.
    g2.color = Color(0, 0, 0, 35)
    g2.fill(Ellipse2D.Double(pt.x - haloRadius, pt.y - haloRadius, haloRadius * 2, haloRadius * 2))
    g2.color = Color.WHITE
    g2.fill(Ellipse2D.Double(pt.x - dotRadius - 2, pt.y - dotRadius - 2, (dotRadius + 2) * 2, (dotRadius + 2) * 2))
    g2.color = DEVICE_DOT_COLOR
    g2.fill(Ellipse2D.Double(pt.x - dotRadius, pt.y - dotRadius, dotRadius * 2, dotRadius * 2))
  }

  private fun paintPinMarker(g2: Graphics2D, point: GeoPoint) {
    val pt = geoPointToPixel(point)
    // The tip sits on the geographic point, and the round head's center is pinHeight − radius
    // above it, 12 px at scale 1. The four cubic curves run from the tip up the left side, over
    // the top and back down the right side to the tip.
    val radius = JBUIScale.scale(8).toDouble()
    val pinHeight = JBUIScale.scale(20).toDouble()
    val cx = pt.x.toDouble()
    val cy = pt.y - pinHeight + radius
    val pinPath = Path2D.Double()
    // Keep an explicit tip anchor so the geographic point remains "the tip of the pin".
    pinPath.moveTo(cx, pt.y.toDouble())
    pinPath.curveTo(cx - radius * 1.1, cy + radius * 0.6, cx - radius, cy - radius * 0.2, cx - radius, cy)
    pinPath.curveTo(cx - radius, cy - radius * 0.6, cx - radius * 0.55, cy - radius, cx, cy - radius)
    pinPath.curveTo(cx + radius * 0.55, cy - radius, cx + radius, cy - radius * 0.6, cx + radius, cy)
    pinPath.curveTo(cx + radius, cy - radius * 0.2, cx + radius * 1.1, cy + radius * 0.6, cx, pt.y.toDouble())
    pinPath.closePath()

    g2.color = PIN_COLOR
    g2.fill(pinPath)
    g2.color = Color.WHITE
    g2.stroke = BasicStroke(JBUIScale.scale(1.5f))
    g2.draw(pinPath)

    // Still painting in white from the outline, so this fills the white inner circle of the pin
    // head.
    val innerRadius = radius * 0.38
    g2.fill(Ellipse2D.Double(cx - innerRadius, cy - innerRadius, innerRadius * 2, innerRadius * 2))
  }

  private fun paintScaleBar(g2: Graphics2D, isDark: Boolean) {
    val mpp = GeoMath.metersPerPixel(center.latitude, zoom)
    if (mpp <= 0.0 || !mpp.isFinite()) return
    // The aim is a bar of about 70 px, rounded up to the next nice distance, or down when the
    // rounded-up bar would be longer than 120 px. For example, at 10
    // m/px the target of 700 m becomes 1000 m, which gives a 100 px bar.
    val targetMeters = mpp * JBUIScale.scale(70)
    // When the target is past the largest step, the largest step is used. When the rounded-down
    // search finds nothing, because the target is below 10 m, the rounded-up value is kept.
    val roundedUpMeters = SCALE_STEPS_METERS.firstOrNull { it >= targetMeters } ?: SCALE_STEPS_METERS.last()
    val niceMeters = if (roundedUpMeters / mpp > JBUIScale.scale(120)) {
      SCALE_STEPS_METERS.lastOrNull { it <= targetMeters } ?: roundedUpMeters
    }
    else {
      roundedUpMeters
    }
    // Clamping to 30..120 px keeps the bar readable even when the chosen distance falls outside
    // the aim.
    val barPx = (niceMeters / mpp).roundToInt().coerceIn(JBUIScale.scale(30), JBUIScale.scale(120))
    val label = if (niceMeters >= 1000.0) "${(niceMeters / 1000.0).roundToInt()} km" else "${niceMeters.roundToInt()} m"

    g2.font = JBFont.small()
    val fm = g2.fontMetrics
    // The bar ends left of the zoom-button column. It is hidden when its left end would come
    // within 120 px of the panel's left edge, where the coordinates footer sits.
    val btnReserve = JBUIScale.scale(ZOOM_BUTTON_SIZE + ZOOM_BUTTON_MARGIN * 2)
    val xRight = width - btnReserve
    val xLeft = xRight - barPx
    if (xLeft < JBUIScale.scale(120)) return
    val yBar = height - JBUIScale.scale(12)

    g2.color = if (isDark) Color(206, 208, 214) else Color(60, 64, 67)
    g2.stroke = BasicStroke(JBUIScale.scale(1.5f))
    g2.drawLine(xLeft, yBar, xRight, yBar)
    g2.drawLine(xLeft, yBar - JBUIScale.scale(4), xLeft, yBar)
    g2.drawLine(xRight, yBar - JBUIScale.scale(4), xRight, yBar)
    g2.drawString(label, xLeft + ((barPx - fm.stringWidth(label)) / 2), yBar - JBUIScale.scale(4))
  }

  private fun paintCoordinatesFooter(g2: Graphics2D, isDark: Boolean) {
    // Shows the selected point first, then the device location, then the view center.
    val activePoint = selectedPoint ?: deviceLocation ?: center
    val text = activePoint.formatCoordinates()
    g2.font = JBFont.small()
    val fm = g2.fontMetrics
    val padX = JBUIScale.scale(6)
    val padY = JBUIScale.scale(3)
    val boxW = fm.stringWidth(text) + padX * 2
    // The box is sized to the text plus padding and placed 8 px from the bottom-left corner. It is
    // translucent so the map still shows through.
    val boxH = fm.height + padY * 2
    val x = JBUIScale.scale(8)
    val y = height - boxH - JBUIScale.scale(8)

    g2.color = if (isDark) Color(30, 32, 36, 210) else Color(255, 255, 255, 210)
    g2.fill(RoundRectangle2D.Double(x.toDouble(), y.toDouble(), boxW.toDouble(), boxH.toDouble(), 8.0, 8.0))
    g2.color = if (isDark) Color(206, 208, 214) else Color(60, 64, 67)
    g2.drawString(text, x + padX, y + padY + fm.ascent)
  }

}
