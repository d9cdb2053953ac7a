/*
 * Runs the single-point tab of the location dialog: a search field, a map,
 * latitude/longitude/elevation fields, a saved-points table with add/edit/remove, and import, save
 * and set-location buttons. The current choice lives in selectedPoint and is mirrored to the map
 * and the fields. Map clicks, field edits, searches and table selections each update it, sync the
 * other views, clear the dialog's error and then ask the dialog to refresh button state. Saved
 * points are read from application properties as JSON in init and rewritten after every add, edit
 * or removal. The field and selection listeners ignore events while dialog.isUpdatingUiState is
 * set, and the tab's own writes to fields and selection go through dialog.runUpdateUi.
 */
package com.android.tools.idea.streaming.emulator.dialogs

import com.android.tools.idea.streaming.StreamingBundle.message
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.intellij.ide.ActivityTracker
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.actionSystem.ActionToolbarPosition
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.DoubleClickListener
import com.intellij.ui.SearchTextField
import com.intellij.ui.TableUtil
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.LabelPosition
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.layout.ValidationInfoBuilder
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.time.LocalDateTime
import java.util.Locale
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.event.DocumentEvent

/**
 * Single-point tab controller. Owns saved point list, map-point selection, search, and single-point CRUD.
 */
internal class SinglePointsTab(private val dialog: LocationDialog) {
  /**
   * Point used by Save and Set location. The map, search, field and table paths all overwrite it,
   * and it starts at GeoPoint.DEFAULT.
   */
  private var selectedPoint = GeoPoint.DEFAULT
  /**
   * Every table and map refresh gets a copy of this list in the same order, so the table's model
   * indexes index straight into it.
   */
  internal val savedPoints: MutableList<SavedPointItem> = mutableListOf()
  private val pointsTableModel = SavedPointsTableModel()
  private val pointsTable = ExtendedControlsTable(pointsTableModel, "savedPointsTable", message("location.dialog.empty.points"))

  /**
   * Map clicks go to onSinglePointMapClicked. This property is declared before init, so the map
   * already exists when loading saved points pushes them onto it.
   */
  internal val singlePointMap = MapPanel { onSinglePointMapClicked(it) }.apply {
    name = "singlePointMap"
    deviceLocation = dialog.currentDeviceLocation
    selectedPoint = this@SinglePointsTab.selectedPoint
    panTo(dialog.currentDeviceLocation)
  }

  // UI components, created in createPanel()
  private lateinit var searchField: SearchTextField
  private lateinit var latitudeField: JBTextField
  private lateinit var longitudeField: JBTextField
  private lateinit var elevationField: JBTextField
  private lateinit var savePointButton: JButton
  private lateinit var setLocationButton: JButton
  private lateinit var importPointsGpxKmlButton: JButton

  /**
   * Loads before any listener is registered, so filling the table from storage cannot fire
   * selection handling.
   */
  init {
    loadSavedPointsFromStorage()

    pointsTable.selectionModel.addListSelectionListener {
      // Skips intermediate drag events, selection changes made by the tab itself, and any change
      // while a route is playing.
      if (it.valueIsAdjusting || dialog.isUpdatingUiState || dialog.isPlayingRoute) return@addListSelectionListener
      onSavedPointSelectionChanged()
    }

    object : DoubleClickListener() {
      override fun onDoubleClick(event: MouseEvent): Boolean {
        if (dialog.isPlayingRoute) return false
        val row = pointsTable.rowAtPoint(event.point)
        val column = pointsTable.columnAtPoint(event.point)
        if (row < 0 || column < 0) return false

        // Selects the row under the pointer first so editSelectedPoint edits that row. Clicks
        // outside any cell return false and leave the event alone.
        pointsTable.selectionModel.setSelectionInterval(row, row)
        editSelectedPoint()
        return true
      }
    }.installOn(pointsTable)
  }

  /**
   * Assigns the lateinit fields and buttons, so members that touch them check isInitialized until
   * this has run. All three coordinate documents share one listener.
   */
  internal fun createPanel(): DialogPanel {
    val coordinateChangeListener = object : DocumentAdapter() {
      override fun textChanged(e: DocumentEvent) {
        if (dialog.isUpdatingUiState) return
        onCoordinateFieldsEdited()
      }
    }
    return panel {
      row {
        panel {
          row {
            searchField = SearchTextField(false).apply {
              name = "locationSearchField"
              textEditor.emptyText.text = message("location.dialog.search.placeholder")
              // Both the field's action event and the Enter key read the field's current text;
              // blank queries are dropped in performSinglePointSearch.
              textEditor.addActionListener { performSinglePointSearch(text) }
              textEditor.addKeyListener(object : KeyAdapter() {
                override fun keyPressed(e: KeyEvent) {
                  if (e.keyCode == KeyEvent.VK_ENTER) {
                    e.consume()
                    performSinglePointSearch(text)
                  }
                }
              })
            }
            cell(searchField).align(AlignX.FILL).resizableColumn()
          }

          row {
            cell(singlePointMap).align(Align.FILL)
          }.resizableRow()

          row {
            val latText = message("location.dialog.label.latitude")
            // Input validation only shows an error next to the field and still accepts the text,
            // so isCoordinateInputValid re-parses the fields before any action uses them.
            textField().label(latText, LabelPosition.TOP).accessibleName(latText.removeSuffix(":")).align(AlignX.FILL).resizableColumn()
              .validationOnInput { validateLatitudeField(it) }
              .applyToComponent {
                name = "latitudeField"
                columns = 9
                latitudeField = this
                document.addDocumentListener(coordinateChangeListener)
              }
            val lonText = message("location.dialog.label.longitude")
            textField().label(lonText, LabelPosition.TOP).accessibleName(lonText.removeSuffix(":")).align(AlignX.FILL).resizableColumn()
              .validationOnInput { validateLongitudeField(it) }
              .applyToComponent {
                name = "longitudeField"
                columns = 9
                longitudeField = this
                document.addDocumentListener(coordinateChangeListener)
              }
            val eleText = message("location.dialog.label.elevation")
            textField().label(eleText, LabelPosition.TOP).accessibleName(eleText.removeSuffix(":")).align(AlignX.FILL).resizableColumn()
              .validationOnInput { validateElevationField(it) }
              .applyToComponent {
                name = "elevationField"
                columns = 6
                elevationField = this
                document.addDocumentListener(coordinateChangeListener)
              }
          }.layout(RowLayout.PARENT_GRID)
        }.align(Align.FILL).resizableColumn()

        panel {
          row {
            label(message("location.dialog.saved.points.label"))
          }
          row {
            cell(createSavedPointsTablePanel()).align(Align.FILL)
          }.resizableRow()
          row {
            importPointsGpxKmlButton = JButton(message("location.dialog.button.import.gpx.kml")).apply {
              name = "importPointsGpxKmlButton"
              addActionListener { dialog.chooseAndImportGpxKmlFile() }
            }
            cell(importPointsGpxKmlButton)
            savePointButton = JButton(message("location.dialog.button.save.point")).apply {
              name = "savePointButton"
              addActionListener { saveCurrentPointViaDialog() }
            }
            cell(savePointButton)
            // An empty resizable cell takes the spare width and pushes Set location to the right
            // edge.
            placeholder().resizableColumn()
            setLocationButton = JButton(message("location.dialog.button.set.location")).apply {
              name = "setLocationButton"
              addActionListener { sendSelectedPointToDevice() }
            }
            cell(setLocationButton).align(AlignX.RIGHT)
          }
        }.align(Align.FILL).resizableColumn()
      }.resizableRow()
    }
  }

  private fun createSavedPointsTablePanel(): JPanel {
    // The toolbar updaters are re-evaluated by the platform. ActivityTracker.inc() after list
    // changes prompts that refresh, so Edit needs exactly one selected row and Remove at least
    // one.
    return BorderLayoutPanelWithPreferredSize(360, 320).apply {
      add(
        ToolbarDecorator.createDecorator(pointsTable)
          .setAddAction { saveCurrentPointViaDialog() }
          .setEditAction { editSelectedPoint() }
          .setRemoveAction { removeSelectedPoints() }
          .setMoveDownAction(null)
          .setMoveUpAction(null)
          .setAddActionUpdater { !dialog.isPlayingRoute && isCoordinateInputValid() }
          .setEditActionUpdater { !dialog.isPlayingRoute && pointsTable.selectedRowCount == 1 }
          .setRemoveActionUpdater { !dialog.isPlayingRoute && pointsTable.selectedObjects.isNotEmpty() }
          .setToolbarPosition(ActionToolbarPosition.BOTTOM)
          .createPanel()
      )
    }
  }

  /**
   * With updateUi false only the device marker moves, and the user's selection and fields stay as
   * they are.
   */
  internal fun updateDeviceLocation(point: GeoPoint, updateUi: Boolean) {
    singlePointMap.deviceLocation = point
    if (updateUi) {
      selectAndPanToPoint(point)
    }
  }

  internal fun selectAndPanToPoint(point: GeoPoint) {
    selectedPoint = point
    singlePointMap.selectedPoint = point
    singlePointMap.panTo(point)
    updateCoordinateFieldsFromSelectedPoint()
  }

  internal fun updateCoordinateFieldsFromSelectedPoint() {
    if (!::latitudeField.isInitialized) return
    dialog.runUpdateUi {
      latitudeField.text = "%.4f".format(Locale.ROOT, selectedPoint.latitude)
      longitudeField.text = "%.4f".format(Locale.ROOT, selectedPoint.longitude)
      elevationField.text = "%.1f".format(Locale.ROOT, selectedPoint.elevation)
    }
  }

  /**
   * Import depends only on playback, while Set location and Save also need valid coordinates.
   */
  internal fun updateButtonsState(isPlaying: Boolean) {
    val isValidPoint = isCoordinateInputValid()
    if (::setLocationButton.isInitialized) {
      setLocationButton.isEnabled = !isPlaying && isValidPoint
    }
    if (::savePointButton.isInitialized) {
      savePointButton.isEnabled = !isPlaying && isValidPoint
    }
    if (::importPointsGpxKmlButton.isInitialized) {
      importPointsGpxKmlButton.isEnabled = !isPlaying
    }
    pointsTable.isEnabled = !isPlaying
  }

  private fun ValidationInfoBuilder.validateLatitudeField(field: JBTextField): ValidationInfo? {
    val lat = field.text.trim().toDoubleOrNull()
    // Bounds are inclusive: "90" passes, while "90.5", "" and "abc" all produce the error.
    return if (lat == null || lat !in -90.0..90.0) {
      this.error(message("location.dialog.error.latitude"))
    }
    else {
      null
    }
  }

  private fun ValidationInfoBuilder.validateLongitudeField(field: JBTextField): ValidationInfo? {
    val lon = field.text.trim().toDoubleOrNull()
    return if (lon == null || lon !in -180.0..180.0) {
      this.error(message("location.dialog.error.longitude"))
    }
    else {
      null
    }
  }

  private fun ValidationInfoBuilder.validateElevationField(field: JBTextField): ValidationInfo? {
    val elev = field.text.trim().toDoubleOrNull()
    // Text such as "NaN" or "Infinity" parses as a double, so only the finiteness check rejects
    // it.
    return if (elev == null || !elev.isFinite()) {
      this.error(message("location.dialog.error.elevation"))
    }
    else {
      null
    }
  }

  /**
   * Before createPanel this falls back to selectedPoint. Afterwards it judges the field text, so a
   * half-typed field disables actions even though selectedPoint still holds the last valid point.
   */
  private fun isCoordinateInputValid(): Boolean {
    if (!::latitudeField.isInitialized || !::longitudeField.isInitialized || !::elevationField.isInitialized) {
      return selectedPoint.isValid()
    }
    val lat = latitudeField.text.trim().toDoubleOrNull() ?: return false
    val lon = longitudeField.text.trim().toDoubleOrNull() ?: return false
    val elev = elevationField.text.trim().toDoubleOrNull() ?: return false
    return GeoPoint(lat, lon, elev).isValid()
  }

  private fun onCoordinateFieldsEdited() {
    // User touched the coordinate fields; any previous error no longer applies.
    dialog.clearErrorMessage()
    // Clears the table selection inside runUpdateUi so the selection listener does not load a
    // saved point over the values being typed.
    dialog.runUpdateUi {
      pointsTable.selectionModel.clearSelection()
    }
    val lat = latitudeField.text.trim().toDoubleOrNull()
    val lon = longitudeField.text.trim().toDoubleOrNull()
    val elev = elevationField.text.trim().toDoubleOrNull()
    // If any field fails to parse or the point is invalid, selectedPoint and the map keep the
    // previous value.
    if (lat != null && lon != null && elev != null) {
      val point = GeoPoint(lat, lon, elev)
      if (point.isValid()) {
        selectedPoint = point
        singlePointMap.selectedPoint = selectedPoint
        singlePointMap.panTo(point)
      }
    }
    dialog.updateButtonsState()
  }

  private fun onSinglePointMapClicked(point: GeoPoint) {
    // User picked a point directly on the map; stale errors do not apply anymore.
    dialog.clearErrorMessage()
    // Preserve previously chosen elevation; map click only provides x/y.
    val pointWithElevation = point.copy(elevation = selectedPoint.elevation)
    // Coordinates come from the map click and elevation from the old selection. For example, a
    // click at (10, 20) with elevation 5 yields (10, 20, 5).
    selectedPoint = pointWithElevation
    singlePointMap.selectedPoint = selectedPoint
    dialog.runUpdateUi {
      pointsTable.selectionModel.clearSelection()
    }
    updateCoordinateFieldsFromSelectedPoint()
    dialog.updateButtonsState()
  }

  private fun performSinglePointSearch(query: String) {
    val trimmedQuery = query.trim()
    if (trimmedQuery.isEmpty()) return
    // New search attempt: clear any old error before resolving.
    dialog.clearErrorMessage()
    // The resolver receives the saved points, so a query can match one of them as well as
    // free-form input.
    val resolved = OfflineLocationResolver.resolveLocation(trimmedQuery, savedPoints)
    if (resolved == null) {
      dialog.showErrorMessage(message("location.dialog.error.search.not.found"))
      return
    }

    // A matched saved point supplies its own elevation; otherwise the current elevation carries
    // over.
    val elevation = resolved.matchedSavedPoint?.elevation ?: selectedPoint.elevation
    selectedPoint = resolved.point.copy(elevation = elevation)
    singlePointMap.selectedPoint = selectedPoint
    singlePointMap.panTo(selectedPoint)
    dialog.runUpdateUi {
      // indexOf gives a model index, which is converted to a view row because the table's view
      // order can differ from the list.
      val matchedIdx = resolved.matchedSavedPoint?.let { savedPoints.indexOf(it) } ?: -1
      if (matchedIdx >= 0) {
        val viewRow = pointsTable.convertRowIndexToView(matchedIdx)
        pointsTable.selectionModel.setSelectionInterval(viewRow, viewRow)
        TableUtil.scrollSelectionToVisible(pointsTable)
      }
      else {
        pointsTable.selectionModel.clearSelection()
      }
    }
    updateCoordinateFieldsFromSelectedPoint()
    dialog.updateButtonsState()
  }

  private fun onSavedPointSelectionChanged() {
    // A cleared selection yields null and returns here, so map, fields and errors stay untouched.
    val selected = pointsTable.selectedObject ?: return
    // Selecting a saved point clears previous errors.
    dialog.clearErrorMessage()
    selectedPoint = GeoPoint(selected.latitude, selected.longitude, selected.elevation)
    singlePointMap.selectedPoint = selectedPoint
    singlePointMap.panTo(selectedPoint)
    updateCoordinateFieldsFromSelectedPoint()
    dialog.updateButtonsState()
  }

  private fun sendSelectedPointToDevice() {
    // Sending a location is a new action; clear previous errors so they don't linger.
    dialog.clearErrorMessage()
    if (!isCoordinateInputValid()) return
    dialog.sendGpsLocation(selectedPoint, 0.0, 0.0)
    dialog.updateButtonsState()
  }

  /**
   * Does nothing unless the fields are valid. The coordinates are captured from selectedPoint
   * before the dialog opens, and only the name and description are taken from the dialog.
   */
  private fun saveCurrentPointViaDialog() {
    if (!isCoordinateInputValid()) return
    // The default name is "point_" followed by the current time in the map's name format.
    val defaultName = "point_${LocalDateTime.now().format(MapPanel.DEFAULT_NAME_FORMATTER)}"
    val point = selectedPoint
    val editDialog = EditPointDialog(
      title = message("location.dialog.add.point.title"),
      initialName = defaultName,
      latitude = point.latitude,
      longitude = point.longitude,
      elevation = point.elevation,
      initialDescription = "",
    )
    // A cancelled dialog adds nothing and does not touch storage.
    if (editDialog.createWrapper(dialog.project, pointsTable).showAndGet()) {
      addSavedPoint(
        SavedPointItem(
          name = editDialog.pointName.trim(),
          latitude = point.latitude,
          longitude = point.longitude,
          elevation = point.elevation,
          description = editDialog.description.trim(),
        )
      )
    }
  }

  /**
   * Appends, persists, then refreshes the table with the new item selected, which also moves the
   * map and fields to it.
   */
  internal fun addSavedPoint(item: SavedPointItem) {
    savedPoints.add(item)
    savePointsToStorage()
    updatePointsTableFromState(item)
    dialog.updateButtonsState()
  }

  private fun editSelectedPoint() {
    // Commits any in-cell edit first so the row and item read below are current.
    TableUtil.stopEditing(pointsTable)
    val row = pointsTable.selectedRow.takeIf { it >= 0 } ?: return
    val modelIndex = pointsTable.convertRowIndexToModel(row)
    // A model index beyond the list returns without opening the dialog.
    val item = savedPoints.getOrNull(modelIndex) ?: return
    val editDialog = EditPointDialog(
      title = message("location.dialog.edit.point.title"),
      initialName = item.name,
      latitude = item.latitude,
      longitude = item.longitude,
      elevation = item.elevation,
      initialDescription = item.description,
    )
    if (editDialog.createWrapper(dialog.project, pointsTable).showAndGet()) {
      // Only the name and description can change; the stored coordinates and elevation are kept.
      val updated = item.copy(
        name = editDialog.pointName.trim(),
        description = editDialog.description.trim(),
      )
      savedPoints[modelIndex] = updated
      savePointsToStorage()
      updatePointsTableFromState(updated)
      dialog.updateButtonsState()
    }
  }

  private fun removeSelectedPoints() {
    TableUtil.stopEditing(pointsTable)
    // The lowest selected view row is taken before removal so selectRowAfterRemoval can pick a
    // neighbour.
    val minIndex = pointsTable.selectionModel.minSelectionIndex
    val selectedItems = pointsTable.selectedObjects
    if (selectedItems.isEmpty()) return
    // Removes by equality through a set, so every list entry equal to a selected item goes,
    // including equal duplicates that were not selected.
    savedPoints.removeAll(selectedItems.toSet())
    savePointsToStorage()
    val updatedList = savedPoints.toList()
    // The table is reset directly rather than through updatePointsTableFromState, so the neighbour
    // selection is not replaced by the last row.
    pointsTableModel.setItems(updatedList)
    singlePointMap.savedPoints = updatedList
    pointsTable.selectRowAfterRemoval(minIndex)
    ActivityTracker.getInstance().inc()
    dialog.updateButtonsState()
  }

  private fun updatePointsTableFromState(selectItem: SavedPointItem? = null) {
    // Prefers the given item, else the current selection. If neither is found in the new list, the
    // last row is selected.
    val selected = selectItem ?: pointsTable.selectedObject
    val list = savedPoints.toList()
    singlePointMap.savedPoints = list
    dialog.runUpdateUi {
      pointsTableModel.setItems(list)
      val newSelectedIndex = list.indexOf(selected)
      pointsTable.selectModelRow(newSelectedIndex.takeIf { it >= 0 } ?: list.lastIndex)
    }
    // Runs after runUpdateUi, because the selection listener ignored the programmatic selection;
    // this is what syncs the map and fields to it.
    selected?.let { onSavedPointSelectionChanged() }
    ActivityTracker.getInstance().inc()
  }

  private fun loadSavedPointsFromStorage() {
    val props = PropertiesComponent.getInstance()
    // With no stored value the list stays empty.
    val json = props.getValue(LOCATION_POINTS_KEY) ?: return

    try {
      val listType = object : TypeToken<List<SavedPointItem>>() {}.type
      // fromJson can return null (for example on empty input), which leaves the list unchanged,
      // and malformed JSON is caught below.
      val loadedPoints: List<SavedPointItem>? = gson.fromJson(json, listType)
      if (loadedPoints != null) {
        savedPoints.clear()
        savedPoints.addAll(loadedPoints)
        val snapshot = savedPoints.toList()
        pointsTableModel.setItems(snapshot)
        singlePointMap.savedPoints = snapshot
      }
    }
    catch (_: Exception) {
      // Ignore deserialization errors and keep the current list
    }
  }

  /**
   * The whole list is serialized and overwrites the previous value each time.
   */
  private fun savePointsToStorage() {
    val props = PropertiesComponent.getInstance()
    val json = gson.toJson(savedPoints)
    props.setValue(LOCATION_POINTS_KEY, json)
  }

  companion object {
    /**
     * One application-level key holds the saved points, so all projects share the same list.
     */
    private const val LOCATION_POINTS_KEY = "com.android.tools.idea.streaming.emulator.location.saved.points"
    private val gson = Gson()
  }
}
