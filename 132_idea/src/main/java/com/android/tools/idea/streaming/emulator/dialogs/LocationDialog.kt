/*
 * Drives an emulator's simulated GPS from a two-tab dialog, where a single-points tab and a routes
 * tab share one current device location held here. Outgoing fixes go through sendGpsLocation,
 * which updates both tabs and queues a GpsState on a channel. Emulator updates come back through
 * updateFromGpsState, which refreshes both tabs' UI. updateButtonsState keeps the tabs and tab
 * strip in step with route playback. GPX/KML imports are parsed on the IO dispatcher and applied
 * on the UI context, becoming a saved point or a saved route depending on how many fixes they
 * hold.
 */
package com.android.tools.idea.streaming.emulator.dialogs

import com.android.emulator.control.GpsState
import com.android.tools.idea.streaming.StreamingBundle
import com.android.tools.idea.streaming.emulator.EmulatorController
import com.intellij.ide.ActivityTracker
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBTabbedPane
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBUI
import java.nio.file.Path
import java.time.LocalDateTime
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToLong
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.SendChannel
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.VisibleForTesting

/**
 * Dialog for sending simulated GPS locations to the emulator, either as single points
 * or by playing back routes.
 */
internal class LocationDialog(emulator: EmulatorController) :
    AbstractExtendedControlsDialog(emulator, StreamingBundle.message("location.dialog.title", emulator.emulatorId.avdName)) {

  /**
   * Starts at GeoPoint.DEFAULT and is written only by updateFromGpsState and sendGpsLocation,
   * which then pass it to both tabs.
   */
  internal var currentDeviceLocation: GeoPoint = GeoPoint.DEFAULT
    private set
  private val singlePointsTab = SinglePointsTab(this)
  private val routesTab = RoutesTab(this)
  /**
   * Assigned only in createPanel; updateButtonsState and importGpxKmlFile check isInitialized
   * because they can run before the panel exists.
   */
  private lateinit var tabbedPane: JBTabbedPane

  @get:VisibleForTesting
  internal val routesMap: MapPanel
    get() = routesTab.routesMap

  internal val savedPoints: List<SavedPointItem>
    get() = singlePointsTab.savedPoints

  internal val isUpdatingUiState: Boolean
    get() = isUpdatingUi

  internal val dialogCoroutineScope: CoroutineScope
    get() = coroutineScope

  internal val dialogUiContext: CoroutineContext
    get() = uiContext

  /**
   * Built from the controller's setGps and streamGps with updateFromGpsState as the handler for
   * incoming states; sendGpsLocation is the only sender in this class.
   */
  private val gpsStateChannel: SendChannel<GpsState> =
    createStateChannel(EmulatorController::setGps, ::updateFromGpsState, EmulatorController::streamGps)

  init {
    // Ties route playback to the dialog's lifetime so playback ends when the dialog is disposed.
    onDispose { routesTab.stopRoutePlayback() }

    // Load the map data off the EDT if it isn't loaded yet, then repaint the maps.
    if (OfflineWorldMap.getLoadedMapDataOrNull() == null) {
      // The map data is loaded on Dispatchers.IO, and the repaints are switched back to uiContext
      // afterwards.
      coroutineScope.launch(Dispatchers.IO) {
        OfflineWorldMap.getLoadedMapData()
        withContext(uiContext) {
          singlePointsTab.singlePointMap.repaint()
          routesTab.routesMap.repaint()
        }
      }
    }
  }

  private fun updateFromGpsState(state: GpsState) {
    // An all-zero latitude, longitude and altitude counts as no fix, so (0, 0, 0) becomes
    // GeoPoint.DEFAULT while (0, 0, 5) becomes GeoPoint(0, 0, 5).
    currentDeviceLocation = if (state.latitude == 0.0 && state.longitude == 0.0 && state.altitude == 0.0) {
      GeoPoint.DEFAULT
    } else {
      GeoPoint(state.latitude, state.longitude, state.altitude)
    }
    // updateUi is true here, unlike in sendGpsLocation, because the location came from the
    // emulator and the tabs' fields must show it.
    singlePointsTab.updateDeviceLocation(currentDeviceLocation, updateUi = true)
    routesTab.updateDeviceLocation(currentDeviceLocation, updateUi = true)
    updateButtonsState()
  }

  override fun createPanel(): DialogPanel {
    tabbedPane = JBTabbedPane().apply {
      name = "locationTabbedPane"
      setTabComponentInsets(JBUI.emptyInsets())
      addTab(StreamingBundle.message("location.dialog.tab.single.points"), singlePointsTab.createPanel())
      addTab(StreamingBundle.message("location.dialog.tab.routes"), routesTab.createPanel())
    }
    val panel = panel {
      row {
        cell(tabbedPane)
          .align(Align.FILL)
      }.resizableRow()
    }
    // Runs after both tab panels are built and tabbedPane is assigned, so the coordinate fields
    // and the tab enabling can take effect.
    singlePointsTab.updateCoordinateFieldsFromSelectedPoint()
    updateButtonsState()
    return panel
  }

  internal fun sendGpsLocation(
    point: GeoPoint,
    speed: Double = 0.0,
    heading: Double = 0.0,
  ) {
    // Both tabs get updateUi = false because the point originates in the dialog, so their own UI
    // already reflects it.
    setStateModified(true)
    currentDeviceLocation = point
    singlePointsTab.updateDeviceLocation(point, updateUi = false)
    routesTab.updateDeviceLocation(point, updateUi = false)
    val state =
      GpsState
        .newBuilder()
        .setPassiveUpdate(true)
        .setLatitude(point.latitude)
        .setLongitude(point.longitude)
        .setAltitude(point.elevation)
        .setSpeed(speed)
        .setBearing(heading)
        .setSatellites(DEFAULT_SATELLITES)
        .build()
    // trySend does not suspend, which lets this be called directly from UI code.
    gpsStateChannel.trySend(state)
  }

  internal fun markStateModified() = setStateModified(true)

  internal fun runUpdateUi(block: () -> Unit) = updateUi(block)

  internal fun showErrorMessage(@Nls message: String) = showError(message)

  internal fun clearErrorMessage() = clearError()

  internal fun updateButtonsState() {
    val locationPlayed = routesTab.isPlaying
    singlePointsTab.updateButtonsState(locationPlayed)
    routesTab.updateButtonsState(locationPlayed)
    // The guard covers calls made before createPanel; index 0 is the single points tab added first
    // in createPanel.
    if (::tabbedPane.isInitialized && tabbedPane.tabCount >= 2) {
      // Disable the single points tab while a route is being played.
      tabbedPane.setEnabledAt(0, !locationPlayed)
    }

    // Bumps the IDE's ActivityTracker so toolbar actions re-evaluate their enabled state.
    ActivityTracker.getInstance().inc()
  }

  internal val isPlayingRoute: Boolean
    get() = routesTab.isPlaying

  @VisibleForTesting
  internal fun startRoutePlayback(updateInterval: Duration = RoutesTab.PLAYBACK_UPDATE_INTERVAL) {
    routesTab.startRoutePlayback(updateInterval)
  }

  /**
   * Shows a file chooser for GPX/KML files and imports the selected file.
   */
  internal fun chooseAndImportGpxKmlFile() {
    // Importing is refused while a route is playing.
    if (routesTab.isPlaying) return

    val descriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
      .withExtensionFilter("GPX/KML files", "gpx", "kml")
      .withTitle(StreamingBundle.message("location.dialog.import.chooser.title"))
      .withDescription(StreamingBundle.message("location.dialog.import.chooser.description"))
    // A cancelled chooser yields null and ends the import.
    val file = FileChooser.chooseFile(descriptor, parent, project, null) ?: return
    importGpxKmlFile(file.toNioPath())
  }

  /**
   * Parses a GPX/KML file and imports it as either a single saved point or a named route.
   */
  internal fun importGpxKmlFile(file: Path) {
    clearError()
    // runCatching turns any parse exception into a failure result, which is then reported through
    // showError on uiContext.
    coroutineScope.launch {
      val result = withContext(Dispatchers.IO) {
        runCatching { GpxKmlParser.parseFile(file) }
      }
      withContext(uiContext) {
        result.fold(
          onSuccess = { fixes ->
            when {
              fixes.isEmpty() -> {
                showError(StreamingBundle.message("location.dialog.error.import.empty"))
              }
              fixes.size == 1 -> {
                val wp = fixes[0]
                // A blank waypoint name falls back to the file name minus its last extension, e.g.
                // "home.gpx" gives "home" and "a.b.kml" gives "a.b".
                val name = wp.name.ifBlank { file.fileName.toString().substringBeforeLast('.') }
                val point = GeoPoint(wp.latitude, wp.longitude, wp.elevation)
                singlePointsTab.selectAndPanToPoint(point)
                if (::tabbedPane.isInitialized) {
                  tabbedPane.selectedIndex = 0
                }
                singlePointsTab.addSavedPoint(SavedPointItem(name, wp.latitude, wp.longitude, wp.elevation, wp.description))
              }
              else -> {
                val routePoints = GpxKmlParser.fixesToRoutePoints(fixes)
                // Delays are summed, rounded and floored at 1 second: 0.4 + 0.3 = 0.7 rounds to 1,
                // and a total of 0.2 rounds to 0 and is raised to 1.
                val totalDurationSeconds = routePoints.sumOf { it.delaySeconds }.roundToLong().toInt().coerceAtLeast(1)
                // Uses the first non-blank fix name, otherwise "route_" plus the current time in
                // MapPanel's default format.
                val name = fixes.firstOrNull { it.name.isNotBlank() }?.name
                  ?: ("route_" + LocalDateTime.now().format(MapPanel.DEFAULT_NAME_FORMATTER))
                val description = fixes.firstOrNull { it.description.isNotBlank() }?.description
                  ?: file.fileName.toString()
                if (::tabbedPane.isInitialized) {
                  tabbedPane.selectedIndex = 1
                }
                // Imported routes are always stored with TravelMode.DRIVING.
                routesTab.addSavedRoute(SavedRouteItem(name, description, TravelMode.DRIVING, totalDurationSeconds, routePoints))
              }
            }
          },
          onFailure = { e ->
            val message = e.message ?: "Unknown error"
            showError(StreamingBundle.message("location.dialog.error.import.failed", message))
          }
        )
      }
    }
  }

  companion object {
    /**
     * Satellite count placed in every GpsState built by sendGpsLocation.
     */
    private const val DEFAULT_SATELLITES = 4
    const val SAVED_POINTS_STORAGE_KEY = "com.android.tools.idea.streaming.emulator.location.saved.points"
    const val SAVED_ROUTES_STORAGE_KEY = "com.android.tools.idea.streaming.emulator.location.saved.routes"
  }
}
