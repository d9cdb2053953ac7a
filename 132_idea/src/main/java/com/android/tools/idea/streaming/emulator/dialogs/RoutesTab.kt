/*
 * Runs the Routes tab of the location dialog: a map, a table of saved routes stored as JSON in
 * PropertiesComponent, and import and play buttons. savedRoutes is the source of truth: each
 * change rewrites storage and refills the table model, and the table selection decides what the
 * map draws and which buttons are enabled. Playback is a coroutine in the dialog's scope and UI
 * context that sends interpolated GPS fixes through the dialog; while it runs the table and import
 * button are disabled and the map stops following the device. The buttons exist only after
 * createPanel runs.
 */
package com.android.tools.idea.streaming.emulator.dialogs

import com.android.tools.idea.streaming.StreamingBundle.message
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.intellij.ide.ActivityTracker
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.actionSystem.ActionToolbarPosition
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.TableUtil
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel
import javax.swing.JButton
import javax.swing.JPanel
import kotlin.math.min
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Routes tab controller. Owns the saved route list, shows the selected route on its map, and plays a route: the device
 * location moves along the route's points in the route's own time, sent every [PLAYBACK_UPDATE_INTERVAL].
 */
internal class RoutesTab(private val dialog: LocationDialog) {
  /**
   * Kept in the table model's row order, since the model is refilled from it after every change.
   */
  private val savedRoutes: MutableList<SavedRouteItem> = mutableListOf()
  private val routesTableModel = SavedRoutesTableModel()
  private val routesTable = ExtendedControlsTable(routesTableModel, "savedRoutesTable", message("location.dialog.empty.routes"))
  private var playbackJob: Job? = null

  /**
   * The map starts on the device location the dialog last knew.
   */
  internal val routesMap = MapPanel().apply {
    name = "routesMap"
    deviceLocation = dialog.currentDeviceLocation
    panTo(dialog.currentDeviceLocation)
  }

  private lateinit var importRoutesGpxKmlButton: JButton
  private lateinit var playRouteButton: JButton

  val isPlaying: Boolean
    get() = playbackJob?.isActive == true

  /** The route selected in the table. */
  val selectedRoute: SavedRouteItem?
    get() = routesTable.selectedObject

  /**
   * Saved routes are loaded before the listener is added; selection events still adjusting, or
   * arriving while the dialog pushes state into the UI, are ignored.
   */
  init {
    loadSavedRoutesFromStorage()
    routesTable.selectionModel.addListSelectionListener {
      if (it.valueIsAdjusting || dialog.isUpdatingUiState) return@addListSelectionListener
      showSelectedRoute()
      dialog.updateButtonsState()
    }
  }

  internal fun createPanel(): DialogPanel =
    panel {
      row {
        cell(routesMap).align(Align.FILL).resizableColumn()
        panel {
          row {
            label(message("location.dialog.saved.routes.label"))
          }
          row {
            cell(createSavedRoutesTablePanel()).align(Align.FILL)
          }.resizableRow()
          row {
            importRoutesGpxKmlButton = JButton(message("location.dialog.button.import.gpx.kml")).apply {
              name = "importRoutesGpxKmlButton"
              addActionListener { dialog.chooseAndImportGpxKmlFile() }
            }
            cell(importRoutesGpxKmlButton)
            // The resizable placeholder pushes the play button to the right edge.
            placeholder().resizableColumn()
            playRouteButton = JButton(message("location.dialog.button.play.route")).apply {
              name = "playRouteButton"
              addActionListener { if (isPlaying) stopRoutePlayback() else startRoutePlayback() }
            }
            cell(playRouteButton)
          }
        }.align(Align.FILL).resizableColumn()
      }.resizableRow()
    }

  private fun createSavedRoutesTablePanel(): JPanel =
    BorderLayoutPanelWithPreferredSize(360, 320).apply {
      // Move actions are turned off; remove is offered only while something is selected and no
      // route plays.
      add(
        ToolbarDecorator.createDecorator(routesTable)
          .setRemoveAction { removeSelectedRoutes() }
          .setRemoveActionUpdater { !isPlaying && routesTable.selectedObjects.isNotEmpty() }
          .setMoveDownAction(null)
          .setMoveUpAction(null)
          .setToolbarPosition(ActionToolbarPosition.BOTTOM)
          .createPanel()
      )
    }

  internal fun updateDeviceLocation(point: GeoPoint, updateUi: Boolean) {
    routesMap.deviceLocation = point
    // While a route plays the map stays put instead of jumping with each sent location.
    if (updateUi && !isPlaying) {
      routesMap.panTo(point)
    }
  }

  internal fun updateButtonsState(isPlaying: Boolean) {
    // Before createPanel runs the buttons don't exist, and only the table is updated.
    if (::playRouteButton.isInitialized) {
      playRouteButton.text = message(if (isPlaying) "location.dialog.button.stop.route" else "location.dialog.button.play.route")
      // Play stays enabled to stop a running route, or to start one when the selected route has
      // points.
      playRouteButton.isEnabled = isPlaying || selectedRoute?.points?.isNotEmpty() == true
    }
    if (::importRoutesGpxKmlButton.isInitialized) {
      importRoutesGpxKmlButton.isEnabled = !isPlaying
    }
    routesTable.isEnabled = !isPlaying
  }

  internal fun addSavedRoute(item: SavedRouteItem) {
    savedRoutes.add(item)
    saveRoutesToStorage()
    // The model gets a copy of the list, and the new route, in the last row, is selected.
    val list = savedRoutes.toList()
    dialog.runUpdateUi {
      routesTableModel.setItems(list)
      routesTable.selectModelRow(list.lastIndex)
    }
    showSelectedRoute()
    // Bumping ActivityTracker makes toolbar actions such as remove recheck whether they are
    // enabled.
    ActivityTracker.getInstance().inc()
    dialog.updateButtonsState()
  }

  /**
   * Plays the selected route: each [updateInterval] the device is sent the place reached by then along the route,
   * with its speed and heading, until the last point is sent.
   */
  internal fun startRoutePlayback(updateInterval: Duration = PLAYBACK_UPDATE_INTERVAL) {
    // No selection, an empty route or a running playback makes this do nothing.
    val points = selectedRoute?.points?.takeIf { it.isNotEmpty() } ?: return
    if (isPlaying) return
    dialog.clearErrorMessage()
    dialog.markStateModified()
    // Times at which each point is reached, from the start of the route.
    val arrivals = points.runningFold(0.0) { time, point -> time + point.delaySeconds }.drop(1)
    // The job runs in the dialog's UI context; when it ends, by finishing or by cancellation, its
    // completion handler launches a refresh of the buttons.
    playbackJob = dialog.dialogCoroutineScope.launch(dialog.dialogUiContext) {
      var elapsed = 0.0
      while (true) {
        // index is the first point not yet reached: with arrivals 0, 10, 15 and elapsed 4 it is 1,
        // and the fix lies 40% of the way from point 0 to point 1. 0 happens only while the first
        // arrival is still ahead; -1 means the last arrival is reached.
        val index = arrivals.indexOfFirst { it > elapsed }
        if (index <= 0) {
          // Before the first point's time, or past the last one: send that point as it is.
          val point = if (index == 0) points.first() else points.last()
          dialog.sendGpsLocation(GeoPoint(point.latitude, point.longitude, point.elevation))
          if (index < 0) break
        }
        else {
          val from = points[index - 1]
          val to = points[index]
          // The denominator is positive, since arrivals[index - 1] <= elapsed < arrivals[index].
          val fraction = (elapsed - arrivals[index - 1]) / (arrivals[index] - arrivals[index - 1])
          val distance = GeoMath.distanceMeters(from.latitude, from.longitude, to.latitude, to.longitude)
          // Latitude and elevation are linear; longitude goes through
          // GeoMath.interpolateLongitude. Speed is the segment length over its delay in m/s;
          // heading points from the segment's start to its end.
          dialog.sendGpsLocation(
            GeoPoint(from.latitude + fraction * (to.latitude - from.latitude),
                     GeoMath.interpolateLongitude(from.longitude, to.longitude, fraction),
                     from.elevation + fraction * (to.elevation - from.elevation)),
            speed = if (to.delaySeconds > 0) distance / to.delaySeconds else 0.0,
            heading = GeoMath.headingDegrees(from.latitude, from.longitude, to.latitude, to.longitude),
          )
        }
        delay(updateInterval)
        // Clamping to the last arrival makes the next pass find no later point, send the last
        // point and stop, even when the interval doesn't divide the route time.
        elapsed = min(elapsed + updateInterval.inWholeMilliseconds / 1000.0, arrivals.last())
      }
    }.also { job -> job.invokeOnCompletion { dialog.dialogCoroutineScope.launch(dialog.dialogUiContext) { dialog.updateButtonsState() } } }
    // A launched job is active at once, so isPlaying already reads true here.
    dialog.updateButtonsState()
  }

  internal fun stopRoutePlayback() {
    // The job stops at its next suspension, at most one more fix after the one being sent.
    playbackJob?.cancel()
    playbackJob = null
  }

  /**
   * With nothing selected the drawn route is cleared and the view stays where it was.
   */
  private fun showSelectedRoute() {
    val points = selectedRoute?.points.orEmpty().map { GeoPoint(it.latitude, it.longitude, it.elevation) }
    routesMap.routePoints = points
    routesMap.routeOrigin = points.firstOrNull()
    routesMap.routeDestination = points.lastOrNull()
    if (points.isNotEmpty()) routesMap.fitBounds(points)
  }

  private fun removeSelectedRoutes() {
    TableUtil.stopEditing(routesTable)
    // The lowest selected index is read while the selection still exists, before the rows are
    // removed.
    val minIndex = routesTable.selectionModel.minSelectionIndex
    val selectedItems = routesTable.selectedObjects
    if (selectedItems.isEmpty()) return
    savedRoutes.removeAll(selectedItems.toSet())
    saveRoutesToStorage()
    routesTableModel.setItems(savedRoutes.toList())
    routesTable.selectRowAfterRemoval(minIndex)
    showSelectedRoute()
    dialog.updateButtonsState()
  }

  private fun loadSavedRoutesFromStorage() {
    // With no stored value, or JSON that fails to parse, the list stays empty; runCatching drops
    // the error.
    val json = PropertiesComponent.getInstance().getValue(LocationDialog.SAVED_ROUTES_STORAGE_KEY) ?: return
    runCatching {
      val routes: List<SavedRouteItem>? = gson.fromJson(json, object : TypeToken<List<SavedRouteItem>>() {}.type)
      if (routes != null) {
        savedRoutes.addAll(routes)
        routesTableModel.setItems(savedRoutes.toList())
      }
    }
  }

  private fun saveRoutesToStorage() {
    // The whole list is rewritten under one key on each addition or removal.
    PropertiesComponent.getInstance().setValue(LocationDialog.SAVED_ROUTES_STORAGE_KEY, gson.toJson(savedRoutes))
  }

  companion object {
    /**
     * One fix goes out per second, and the same step advances the route clock, so playback keeps
     * the route's own pace.
     */
    val PLAYBACK_UPDATE_INTERVAL: Duration = 1000.milliseconds
    private val gson = Gson()
  }
}
