/*
 * Shows sensor session files that were imported for one emulator, lets the user add or remove
 * them, and replays the selected one by streaming its records to the emulator through a
 * SensorSessionPlayer. Loaded sessions live in a list stored on the emulator's user data, so they
 * outlive the dialog, while their file paths are stored in application properties, so they outlive
 * the IDE. createPanel first reconciles the in-memory list with the stored paths and then loads
 * any missing paths in the background. Imports parse on Dispatchers.IO and mutate the list on
 * uiContext. Every selection change goes to the player first, then to the details panel and the
 * enabled state. The player reports progress back through callbacks. All background work runs in
 * dialogScope, which is cancelled on dispose together with the player.
 */
package com.android.tools.idea.streaming.emulator.dialogs

import com.android.emulator.control.SensorSession
import com.android.tools.idea.streaming.StreamingBundle
import com.android.tools.idea.streaming.core.CloseDialogAction
import com.android.tools.idea.streaming.core.ProgressSlider
import com.android.tools.idea.streaming.emulator.EmulatorController
import com.intellij.icons.AllIcons
import com.intellij.ide.ActivityTracker
import com.intellij.ide.setToolTipText
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionToolbarPosition
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.fileChooser.FileChooserDialog
import com.intellij.openapi.fileChooser.ex.FileChooserDialogImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.ColoredTableCellRenderer
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.dialog
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.DslComponentProperty
import com.intellij.ui.dsl.builder.LabelPosition
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.ui.dsl.listCellRenderer.textListCellRenderer
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.ListTableModel
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Component
import java.awt.KeyboardFocusManager
import java.awt.event.ItemEvent
import java.io.IOException
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.DefaultComboBoxModel
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import javax.swing.table.TableCellRenderer
import kotlin.time.Duration
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.VisibleForTesting

/**
 * Dialog for replaying sensor session files.
 *
 * @param emulator Emulator controller used for streaming sensor records to the emulator.
 */
internal class SensorReplayDialog(emulator: EmulatorController) :
  AbstractExtendedControlsDialog(
    emulator = emulator,
    title = StreamingBundle.message("sensor.replay.dialog.title", emulator.emulatorId.avdName),
  ) {

  /**
   * Read-only timeline table with two text columns: the entry's time range and its event count,
   * written as a decimal number.
   */
  private class TimelineTableModel : ListTableModel<TimelineEntry>(
    object : ColumnInfo<TimelineEntry, String>(StreamingBundle.message("sensor.replay.dialog.column.time.range")) {
      override fun valueOf(item: TimelineEntry): String = item.timeRange
    },
    object : ColumnInfo<TimelineEntry, String>(StreamingBundle.message("sensor.replay.dialog.column.event.count")) {
      override fun valueOf(item: TimelineEntry): String = item.eventCount.toString()
    },
  )

  /** Table model for saved sessions list. */
  internal class SavedSessionsTableModel : ListTableModel<SensorSessionItem>(
    object : ColumnInfo<SensorSessionItem, SensorSessionItem>(StreamingBundle.message("sensor.replay.dialog.column.file.name")) {
      // One renderer instance serves every row of the file name column and draws only the item's
      // file name.
      private val renderer = object : ColoredTableCellRenderer() {
        override fun customizeCellRenderer(table: JTable, value: Any?, selected: Boolean, hasFocus: Boolean, row: Int, column: Int) {
          // A cell value that is not a SensorSessionItem leaves the cell empty instead of failing.
          val item = value as? SensorSessionItem ?: return
          append(item.fileName)
        }
      }
      // The column value is the item itself, so the renderer receives the whole session object
      // rather than a preformatted string.
      override fun valueOf(item: SensorSessionItem): SensorSessionItem = item
      override fun getRenderer(item: SensorSessionItem): TableCellRenderer = renderer
    },
  )

  // Dialog-local child scope for any work started by this dialog (parsing/streaming).
  private val dialogJob: CompletableJob = SupervisorJob(coroutineScope.coroutineContext[Job])
  /**
   * dialogJob is a SupervisorJob whose parent is the outer scope's job. Cancelling the outer scope
   * therefore cancels dialog work, a failing child does not cancel its siblings, and cancelling
   * dialogJob on dispose stops only the work this dialog started.
   */
  private val dialogScope: CoroutineScope = CoroutineScope(coroutineScope.coroutineContext + dialogJob)

  /**
   * This list is shared by every dialog opened for the same emulator and is mutated only on
   * uiContext. Sessions removed from it must be closed by whoever removes them.
   */
  private val savedSessions: MutableList<SensorSessionItem> = getOrCreateSavedSessions(emulator)

  /**
   * Called on Dispatchers.IO with a checkCancelled callback that runs ensureActive. Cancelling the
   * coroutine mid-parse therefore throws CancellationException out of the loader, and the catch
   * blocks below let it propagate.
   */
  @VisibleForTesting
  var sessionLoader: (path: Path, checkCancelled: () -> Unit) -> SensorSessionItem =
    { path, checkCancelled -> loadSensorSession(path, checkCancelled = checkCancelled) }

  /**
   * Optional test override for [sendSensorRecordToEmulator].
   *
   * When non-null, [dispatchSensorRecord] calls this instead of [sendSensorRecordToEmulator], allowing tests to capture what records
   * would be sent.
   */
  @VisibleForTesting
  var recordSenderOverride: (suspend (SensorSession.SensorRecord, SensorSession.SessionMetadata) -> Unit)? = null

  /**
   * Creates a file chooser dialog. Defaults to [FileChooserDialogImpl]; override in tests to capture the created dialog or avoid
   * showing a modal dialog.
   */
  @VisibleForTesting
  var fileChooserCreator: (FileChooserDescriptor, Component?, Project?) -> FileChooserDialog = { descriptor, parent, project ->
    if (parent != null) {
      // A parent component is passed only when one is showing, as decided in
      // chooseAndImportSensorFile; otherwise only the project is passed.
      FileChooserDialogImpl(descriptor, parent, project)
    }
    else {
      FileChooserDialogImpl(descriptor, project)
    }
  }

  /** VHAL property dictionary used to describe the sensors of a session. Replaced asynchronously after the dialog is created. */
  private var dictionary = VhalPropertyDictionary.DEFAULT

  /**
   * The player is built before createPanel assigns the lateinit slider. That is why the lambda
   * reporting whether the slider is being dragged checks isInitialized first. The other arguments
   * route records to dispatchSensorRecord, progress to onPlaybackProgressChanged, state changes to
   * updateControlsEnabledState and the modified flag, and messages to the error area.
   */
  private val player = SensorSessionPlayer(
    dialogScope,
    uiContext,
    ::dispatchSensorRecord,
    { ::playbackSlider.isInitialized && playbackSlider.valueIsAdjusting },
    ::onPlaybackProgressChanged,
    ::updateControlsEnabledState,
    { setStateModified(true) },
    ::clearError,
    ::showError,
  )

  private val savedSessionsTableModel = SavedSessionsTableModel()

  /**
   * The table model is replaced wholesale with setItems on every change to savedSessions, so the
   * table always mirrors that list's order.
   */
  private val savedSessionsTable: ExtendedControlsTable<SensorSessionItem> =
    ExtendedControlsTable<SensorSessionItem>(
      savedSessionsTableModel,
      "savedSessionsTable",
      StreamingBundle.message("sensor.replay.dialog.empty.files"),
    ).apply {
      accessibleContext.accessibleName = StreamingBundle.message("sensor.replay.dialog.label.saved.files")
    }

  private val timelineTableModel = TimelineTableModel()

  private val timelineTable: ExtendedControlsTable<TimelineEntry> =
    ExtendedControlsTable<TimelineEntry>(
      timelineTableModel,
      "timelineTable",
      StreamingBundle.message("sensor.replay.dialog.empty.timeline"),
    ).apply {
      // Only one timeline row can be selected at a time.
      selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION
      // The accessible name reuses the visible label text with any trailing colon removed.
      accessibleContext.accessibleName = StreamingBundle.message("sensor.replay.dialog.label.timeline").removeSuffix(":")
    }

  private val detailsCardLayout = CardLayout()
  /**
   * Card panel that switches between EMPTY_CARD, shown when no session is selected, and
   * DETAILS_CARD.
   */
  private val detailsCardPanel: JBPanel<JBPanel<*>> = JBPanel<JBPanel<*>>(detailsCardLayout).apply { name = "detailsCardPanel" }

  /**
   * These labels, like the playback controls below, are assigned only while
   * createSessionDetailsPanel runs. Callbacks that can fire earlier check isInitialized before
   * touching them.
   */
  private lateinit var fileNameValueLabel: JBLabel
  private lateinit var appVersionValueLabel: JBLabel
  private lateinit var totalEventsValueLabel: JBLabel
  private lateinit var sensorsPreviewLabel: JBLabel
  private lateinit var sensorsDetailLink: ActionLink

  private lateinit var playbackSlider: ProgressSlider
  private lateinit var playbackTimeLabel: JBLabel

  private lateinit var playPauseButton: JButton

  private lateinit var playbackSpeedComboBox: ComboBox<SensorReplaySpeed>

  init {
    // The player is stopped before the dialog job is cancelled. The sessions themselves are not
    // closed here, because they belong to the emulator-scoped list.
    onDispose {
      player.cancel()
      dialogJob.cancel()
    }

    // Avoids reacting to intermediate selection changes and to model updates made by the dialog itself.
    savedSessionsTable.selectionModel.addListSelectionListener { event ->
      if (event.valueIsAdjusting || isUpdatingUi() || isPlaying) {
        // Selection events are also ignored during playback, so the played session cannot change
        // underneath the player.
        return@addListSelectionListener
      }

      onSelectedSessionChanged()
    }

    // Load the property dictionary asynchronously once the dialog is created.
    dialogScope.launch {
      // The dictionary is loaded off the UI thread but assigned on uiContext, so it is only read
      // and written there.
      val loaded = withContext(Dispatchers.IO) { loadVhalDictionary(emulator) }

      withContext(uiContext) {
        dictionary = loaded
        // The preview may already have been built with DEFAULT, so it is rebuilt for the current
        // selection with the loaded dictionary.
        selectedSession?.let { updateSensorsPreview(it) }
      }
    }
  }

  /**
   * Selection and playing state are owned by the player. The dialog only reads them through these
   * properties.
   */
  private val selectedSession: SensorSessionItem?
    get() = player.selectedSession

  private val isPlaying: Boolean
    get() = player.isPlaying

  override fun createPanel(): DialogPanel {
    // Clearing first keeps a repeated createPanel call from adding the two cards twice.
    detailsCardPanel.removeAll()
    detailsCardPanel.add(createEmptyStatePanel(), EMPTY_CARD)
    detailsCardPanel.add(createSessionDetailsPanel(), DETAILS_CARD)

    val panel = panel {
      row {
        panel {
          row { label(StreamingBundle.message("sensor.replay.dialog.label.saved.files")) }
          row {
            cell(createSavedSessionsTablePanel())
              .align(Align.FILL)
          }.resizableRow()
        }
          .align(Align.FILL)
          .resizableColumn()

        cell(detailsCardPanel)
          .align(Align.FILL)
          .resizableColumn()
      }
        .resizableRow()
    }

    // Bring model/UI in sync with persisted state (sessions removed in another dialog, etc.).
    val persistedFiles = getPersistedSensorFiles()
    val persistedFileSet = persistedFiles.toHashSet()

    // These are sessions whose path is no longer stored. They are dropped from the shared list and
    // closed, because nothing else will reference them.
    val removedSessions = savedSessions.filter { session -> session.path !in persistedFileSet }

    if (removedSessions.isNotEmpty()) {
      savedSessions.removeAll(removedSessions)
      removedSessions.forEach { it.close() }
    }

    // Keep the saved sessions in the persisted order.
    if (savedSessions.size > 1) {
      // Maps each stored path to its position. For example, stored [b, a] with sessions [a, b]
      // sorts the sessions to [b, a]. After the removal above, every remaining session has a
      // stored path, so no lookup is null.
      val persistedOrder = persistedFiles.withIndex().associate { (index, path) -> path to index }
      val orderedSessions = savedSessions.sortedBy { persistedOrder[it.path] }

      // List equality compares element by element, so the shared list is rewritten only when the
      // order really differs.
      val orderChanged = orderedSessions != savedSessions

      if (orderChanged) {
        savedSessions.clear()
        savedSessions.addAll(orderedSessions)
      }
    }

    // The player must receive the session before refreshDetailsPanel runs, because the details are
    // read back from player.selectedSession. The row selection is made inside updateUi, so the
    // selection listener does not react to it.
    updateUi {
      savedSessionsTableModel.setItems(savedSessions.toList())
      val firstSession = if (savedSessions.isNotEmpty()) {
        savedSessionsTable.selectModelRow(0)
        savedSessions[0]
      }
      else {
        null
      }

      player.selectSession(firstSession)
      refreshDetailsPanel()
      updateControlsEnabledState()
    }

    // Restore persisted imported sessions asynchronously after initial UI setup.
    val persistedFilesToLoad = persistedFiles.filterNot { persisted -> savedSessions.any { it.path == persisted } }

    if (persistedFilesToLoad.isNotEmpty()) {
      restorePersistedSessions(persistedFilesToLoad)
    }

    return panel
  }

  /**
   * Loads the paths one after another in stored order, each on Dispatchers.IO. Empty and
   * unreadable files are skipped silently and keep their stored path. Each success is appended on
   * uiContext. Cancellation ends the whole loop, because CancellationException is not caught.
   */
  private fun restorePersistedSessions(pathsToRestore: List<Path>) {
    dialogScope.launch {
      for (path in pathsToRestore) {
        val sessionItem = try {
          withContext(Dispatchers.IO) {
            sessionLoader(path) { ensureActive() }
          }
        }
        catch (_: EmptySensorSessionException) {
          continue
        }
        catch (_: IOException) {
          continue
        }

        withContext(uiContext) {
          // An import may have added the same path while this file was loading, so the duplicate
          // is closed instead of added.
          if (savedSessions.any { it.path == sessionItem.path }) {
            sessionItem.close()
            return@withContext
          }

          savedSessions.add(sessionItem)
          val selected = selectedSession
          updateUi {
            savedSessionsTableModel.setItems(savedSessions.toList())
            // setItems replaces the rows, so the row is selected again: row 0 when nothing was
            // selected, otherwise the previously selected session's new row.
            savedSessionsTable.selectModelRow(if (selected == null) 0 else savedSessions.indexOf(selected))
          }

          if (selected == null) {
            // The selection made inside updateUi is ignored by the table listener, so the first
            // restored session has to be sent to the player explicitly.
            onSelectedSessionChanged()
          }
        }
      }
    }
  }

  private fun createEmptyStatePanel(): JPanel {
    // Placeholder card with a preferred size of 360 by 320.
    return BorderLayoutPanelWithPreferredSize(360, 320).apply {
      name = "emptyStatePanel"
      val label = JBLabel(StreamingBundle.message("sensor.replay.dialog.empty.selection"), SwingConstants.CENTER).apply {
        name = "emptySelectionLabel"
        foreground = JBUI.CurrentTheme.Label.disabledForeground()
      }
      add(label, BorderLayout.CENTER)
    }
  }

  /**
   * Builds the details card and assigns the lateinit label and control fields as a side effect.
   * refreshDetailsPanel uses the labels without checking them, so it must only run after this has
   * run.
   */
  private fun createSessionDetailsPanel(): DialogPanel {
    return panel {
      row(StreamingBundle.message("sensor.replay.dialog.label.file")) {
        fileNameValueLabel = JBLabel().apply { name = "fileNameValueLabel" }
        cell(fileNameValueLabel)
      }
      row(StreamingBundle.message("sensor.replay.dialog.label.app.version")) {
        appVersionValueLabel = JBLabel().apply { name = "appVersionValueLabel" }
        cell(appVersionValueLabel)
      }
      row(StreamingBundle.message("sensor.replay.dialog.label.total.events")) {
        totalEventsValueLabel = JBLabel().apply { name = "totalEventsValueLabel" }
        cell(totalEventsValueLabel)
      }
      row(StreamingBundle.message("sensor.replay.dialog.label.sensors.in.session")) {
        sensorsPreviewLabel = JBLabel().apply { name = "sensorsPreviewLabel" }
        cell(sensorsPreviewLabel)
        // The link stays hidden unless the selected session has at least one sensor, as set in
        // updateSensorsPreview.
        sensorsDetailLink = ActionLink(StreamingBundle.message("sensor.replay.dialog.link.more")) { showSensorsDetailDialog() }.apply {
          name = "sensorsDetailLink"
        }
        cell(sensorsDetailLink)
      }

      row { label(StreamingBundle.message("sensor.replay.dialog.label.timeline")) }
      row {
        cell(JBScrollPane(timelineTable).apply {
          name = "timelineScrollPane"
          preferredSize = JBUI.size(360, 180)
        })
          .align(Align.FILL)
      }.resizableRow()

      row {
        // The slider's range is 0 to 1000. Playback positions are mapped onto that range with
        // positionToSliderValue.
        playbackSlider = ProgressSlider(0, 1000, 0).apply {
          name = "playbackSlider"
          accessibleContext.accessibleName = StreamingBundle.message("sensor.replay.dialog.accessible.playback.progress")
          // The listener fires for programmatic changes too. onPlaybackSliderChanged drops those
          // by checking isUpdatingUi.
          addChangeListener { onPlaybackSliderChanged() }
        }
        cell(playbackSlider)
          .align(AlignX.FILL)
          .resizableColumn()
        playbackTimeLabel = JBLabel(SensorSessionPlayer.formatTimeProgress(Duration.ZERO, Duration.ZERO)).apply {
          name = "playbackTimeLabel"
        }
        cell(playbackTimeLabel)
      }

      row {
        val playPause = StreamingBundle.message("sensor.replay.dialog.button.play")

        // Its icon, tooltip and accessible name are swapped between play and pause by
        // updateControlsEnabledState.
        playPauseButton = IconButton(AllIcons.Actions.Execute, playPause) { player.togglePlayback() }.apply {
          name = "playPauseButton"
        }
        cell(playPauseButton)
          .accessibleName(playPause)

        // The stretching empty cell pushes the speed combo box to the right edge.
        placeholder().resizableColumn()

        val playbackSpeed = StreamingBundle.message("sensor.replay.dialog.label.playback.speed")

        comboBox(
          DefaultComboBoxModel(SensorReplaySpeed.entries.toTypedArray()),
          textListCellRenderer {
            // A null item renders as an empty string.
            it?.toString() ?: ""
          },
        )
          .label(playbackSpeed, LabelPosition.LEFT)
          .accessibleName(playbackSpeed.removeSuffix(":"))
          .applyToComponent {
            name = "playbackSpeedComboBox"
            playbackSpeedComboBox = this

            // The initial value is set before the listener is added, so it does not call setSpeed.
            selectedItem = player.playbackSpeed
            addItemListener {
              // Each change fires a DESELECTED event for the old item before the SELECTED event
              // for the new one. Only the SELECTED event is acted on, and changes made inside
              // updateUi are ignored.
              if (isUpdatingUi() || it.stateChange != ItemEvent.SELECTED) {
                return@addItemListener
              }

              // Apply immediately, even during playback.
              (it.item as? SensorReplaySpeed)?.let(player::setSpeed)
            }
          }
      }
    }.apply {
      name = "sessionDetailsPanel"
    }
  }

  private fun createSavedSessionsTablePanel(): JPanel {
    return BorderLayoutPanelWithPreferredSize(240, 280, 150).apply {
      name = "savedSessionsTablePanel"

      add(
        ToolbarDecorator.createDecorator(savedSessionsTable)
          .setAddAction { chooseAndImportSensorFile() }
          .setRemoveAction { removeSelectedSessions() }
          .setMoveDownAction(null)
          .setMoveUpAction(null)
          .setAddActionUpdater { !isPlaying }
          .setRemoveActionUpdater { !isPlaying && savedSessionsTable.selectedObjects.isNotEmpty() }
          .setToolbarPosition(ActionToolbarPosition.BOTTOM)
          .createPanel(),
      )
    }
  }

  private fun chooseAndImportSensorFile() {
    if (isPlaying) {
      return
    }

    val descriptor = createSensorFileChooserDescriptor()

    // The chooser's parent is the first available of the dialog's parent, its window, or the
    // active window.
    val parentComponent = parent
      ?: dialogWrapper?.window
      ?: KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow

    // A parent that is not showing is dropped, which selects the project-only chooser constructor.
    val chooserParent = parentComponent?.takeIf { it.isShowing }

    val chooser = fileChooserCreator(descriptor, chooserParent, project)
    val selectedFiles = chooser.choose(project)
    // A cancelled chooser returns no files, and nothing happens. The descriptor allows only a
    // single file.
    val selectedFile = selectedFiles.firstOrNull() ?: return

    importSensorFile(selectedFile.toNioPath())
  }

  private fun importSensorFile(file: Path) {
    if (isPlaying) {
      return
    }

    // Clear any previous message before starting the import to avoid stale errors.
    clearError()

    // Normalizing makes different spellings of one file compare equal in the duplicate checks. For
    // example, /a/./b/../s.pb and /a/s.pb both become /a/s.pb.
    val normalizedPath = file.toAbsolutePath().normalize()
    // A path without a file name component, such as a root, falls back to the full path text in
    // messages.
    val fileName = normalizedPath.fileName?.toString() ?: file.toString()

    // Prevent importing the same file twice.
    if (savedSessions.any { it.path == normalizedPath }) {
      val errorMessage = StreamingBundle.message("sensor.replay.dialog.error.duplicate.file", fileName)
      showError(errorMessage)
      return
    }

    // Parsing runs on Dispatchers.IO. Empty and unreadable files show a message on uiContext and
    // stop the import. Any other exception propagates into the supervised dialogScope.
    dialogScope.launch {
      val sessionItem = try {
        withContext(Dispatchers.IO) {
          sessionLoader(normalizedPath) { ensureActive() }
        }
      }
      catch (_: EmptySensorSessionException) {
        withContext(uiContext) {
          showError(StreamingBundle.message("sensor.replay.dialog.error.empty.file", fileName))
        }
        return@launch
      }
      catch (e: IOException) {
        Logger.getInstance(CoroutineScope::class.java).warn("Unable to parse sensor file '$normalizedPath'", e)

        withContext(uiContext) {
          showError(StreamingBundle.message("sensor.replay.dialog.error.unreadable.file", fileName))
        }

        return@launch
      }

      // If anything in the UI step throws, including cancellation while switching context, the
      // parsed session is closed unless it already reached savedSessions. The error is then
      // rethrown.
      try {
        // Persist only after successful parse so invalid files are not re-added on next IDE launch.
        withContext(uiContext) {
          // A second duplicate check, because a restore or another import may have added the same
          // path while this file was being parsed.
          if (savedSessions.any { it.path == normalizedPath }) {
            sessionItem.close()
            showError(StreamingBundle.message("sensor.replay.dialog.error.duplicate.file", fileName))
            return@withContext
          }

          savedSessions.add(sessionItem)
          // Appending to both the list and the stored paths keeps their orders in step, which
          // createPanel relies on when it sorts.
          addPersistedSensorFile(normalizedPath)

          updateUi {
            savedSessionsTableModel.setItems(savedSessions.toList())
            // The new session is the last row and gets selected. The explicit
            // onSelectedSessionChanged below is needed because the listener ignores selection made
            // inside updateUi.
            savedSessionsTable.selectModelRow(savedSessions.lastIndex)
          }

          onSelectedSessionChanged()
        }
      }
      catch (t: Throwable) {
        // If adding fails, close the session to release resources.
        if (sessionItem !in savedSessions) {
          sessionItem.close()
        }

        throw t
      }
    }
  }

  /**
   * The steps run in a fixed order: remove from the list, remove the stored paths, refresh the
   * table, move the player's selection, and only then close the removed sessions. That way the
   * player has already switched away from them before they are closed.
   */
  private fun removeSelectedSessions() {
    if (isPlaying) {
      return
    }

    val selected = savedSessionsTable.selectedObjects.toSet()

    if (selected.isEmpty()) {
      return
    }

    clearError()

    // The lowest selected row, taken before removal, serves as the anchor for choosing which row
    // to select afterwards.
    val anchorRow = savedSessionsTable.selectionModel.minSelectionIndex

    savedSessions.removeAll(selected)

    // Persist removal so it is reflected after IDE restart.
    val removedPersistedPaths = selected.map { it.path }.toHashSet()
    removePersistedSensorFiles(removedPersistedPaths)

    updateUi {
      savedSessionsTableModel.setItems(savedSessions.toList())
      savedSessionsTable.selectRowAfterRemoval(anchorRow)
    }

    onSelectedSessionChanged()

    // Close removed sessions to release resources.
    selected.forEach { it.close() }
  }

  /** Called when the selection in the saved sessions table changes. */
  private fun onSelectedSessionChanged() {
    // With exactly one row selected, that object goes to the player. With several, the first
    // selected goes; with none, null goes, which clears the details.
    player.selectSession(
      if (savedSessionsTable.selectedRowCount == 1) {
        savedSessionsTable.selectedObject
      }
      else {
        savedSessionsTable.selectedObjects.firstOrNull()
      },
    )

    refreshDetailsPanel()
    updateControlsEnabledState()
  }

  /**
   * Reads the selection back from the player. A null selection shows the empty card and clears the
   * timeline. Otherwise it fills the labels, resets the playback position display and shows the
   * details card.
   */
  private fun refreshDetailsPanel() {
    val session = selectedSession
    if (session == null) {
      detailsCardLayout.show(detailsCardPanel, EMPTY_CARD)
      timelineTableModel.setItems(emptyList())
      return
    }

    // File names longer than 36 characters are cut with an ellipsis that keeps the last 12
    // characters, so the end of the name, such as the extension, stays visible. The tooltip shows
    // the full path.
    fileNameValueLabel.text = StringUtil.shortenTextWithEllipsis(/* text = */ session.fileName, /* maxLength = */ MAX_FILENAME_CHARS, /* suffixLength = */ 12)
    fileNameValueLabel.setToolTipText(HtmlChunk.text(session.path.toString()))
    appVersionValueLabel.text = session.appVersion
    totalEventsValueLabel.text = session.totalEvents.toString()
    updateSensorsPreview(session)

    timelineTableModel.setItems(session.timeline)

    updateUi {
      // The reset happens inside updateUi, so the slider listener does not forward it to the
      // player as a seek.
      playbackSlider.value = 0
      playbackTimeLabel.text = SensorSessionPlayer.formatTimeProgress(Duration.ZERO, session.duration)
    }

    detailsCardLayout.show(detailsCardPanel, DETAILS_CARD)
  }

  /** Updates the sensors preview label for the given [session]. */
  private fun updateSensorsPreview(session: SensorSessionItem) {
    if (!::sensorsPreviewLabel.isInitialized) {
      return
    }

    val sensors = session.getAvailableSensors(dictionary)

    if (sensors.isEmpty()) {
      sensorsPreviewLabel.text = StreamingBundle.message("sensor.replay.dialog.value.none")
      sensorsPreviewLabel.setToolTipText(HtmlChunk.empty())
      sensorsDetailLink.isVisible = false
    }
    else {
      val sensorsText = sensors.joinToString("; ")
      sensorsPreviewLabel.text = StringUtil.shortenTextWithEllipsis(sensorsText, MAX_SENSORS_PREVIEW_CHARS, 0)
      sensorsPreviewLabel.setToolTipText(HtmlChunk.text(sensorsText))
      sensorsDetailLink.isVisible = true
    }
  }

  /** Shows the full list of sensors of the selected session. */
  private fun showSensorsDetailDialog() {
    val session = selectedSession ?: return
    val sensors = session.getAvailableSensors(dictionary)
    if (sensors.isEmpty()) {
      return
    }

    val list = JBList(sensors).apply {
      name = "sensorsDetailList"
      selectionMode = ListSelectionModel.SINGLE_SELECTION
    }

    val detailPanel = panel {
      row {
        val scrollPane = JBScrollPane(list).apply {
          preferredSize = JBUI.size(380, 240)
        }
        cell(scrollPane).align(Align.FILL)
      }.resizableRow()
    }

    dialog(
      title = StreamingBundle.message("sensor.replay.dialog.sensors.detail.title"),
      panel = detailPanel,
      resizable = true,
      project = project,
      parent = dialogWrapper?.contentPane ?: parent,
      createActions = { listOf(CloseDialogAction(detailPanel)) },
    ).show()
  }

  /** Forwards slider changes made by the user to the player. */
  private fun onPlaybackSliderChanged() {
    if (isUpdatingUi()) {
      return
    }

    player.onSliderChanged(playbackSlider.value, playbackSlider.valueIsAdjusting)
  }

  /**
   * Called by the player. When updateSliderValue is true, the slider is moved inside updateUi so
   * the move is not echoed back to the player. When it is false, only the time text changes and
   * the slider keeps its current value.
   */
  private fun onPlaybackProgressChanged(position: Duration, duration: Duration, updateSliderValue: Boolean) {
    if (!::playbackSlider.isInitialized || !::playbackTimeLabel.isInitialized) {
      return
    }

    if (updateSliderValue) {
      updateUi {
        playbackSlider.value = SensorSessionPlayer.positionToSliderValue(position, duration)
        playbackTimeLabel.text = SensorSessionPlayer.formatTimeProgress(position, duration)
      }
    }
    else {
      playbackTimeLabel.text = SensorSessionPlayer.formatTimeProgress(position, duration)
    }
  }

  /**
   * The player can call this before the panel exists, so each control is checked with
   * isInitialized. Play needs a session with events; the slider needs a session with a positive
   * duration, so a zero-length session cannot be scrubbed; the speed box needs any selected
   * session.
   */
  private fun updateControlsEnabledState() {
    val playing = isPlaying
    val session = selectedSession

    if (::playPauseButton.isInitialized) {
      val playPause =
        if (playing)
          StreamingBundle.message("sensor.replay.dialog.button.pause")
        else
          StreamingBundle.message("sensor.replay.dialog.button.play")

      playPauseButton.icon = if (playing) AllIcons.Actions.Pause else AllIcons.Actions.Execute
      playPauseButton.setToolTipText(HtmlChunk.text(playPause))
      playPauseButton.accessibleContext.accessibleName = playPause
      playPauseButton.isEnabled = session != null && !session.hasNoEvents
    }

    if (::playbackSlider.isInitialized) {
      playbackSlider.isEnabled = session != null && session.duration.isPositive()
    }

    if (::playbackSpeedComboBox.isInitialized) {
      playbackSpeedComboBox.isEnabled = session != null
    }

    // The saved sessions cannot be changed during a replay.
    savedSessionsTable.isEnabled = !playing

    // Let toolbar actions update their state.
    ActivityTracker.getInstance().inc()
  }

  /**
   * Sends a sensor record to the emulator.
   *
   * When [recordSenderOverride] is non-null, delegates to it instead.
   */
  private suspend fun dispatchSensorRecord(record: SensorSession.SensorRecord, metadata: SensorSession.SessionMetadata) {
    // The property is read once into a local, so the null check and the call use the same value.
    val override = recordSenderOverride
    if (override != null) {
      override(record, metadata)
      return
    }
    sendSensorRecordToEmulator(emulator, record, metadata)
  }

  companion object {
    /**
     * Card names that must match between the add calls in createPanel and the show calls in
     * refreshDetailsPanel.
     */
    private const val EMPTY_CARD = "EMPTY"
    private const val DETAILS_CARD = "DETAILS"

    private const val MAX_FILENAME_CHARS = 36
    private const val MAX_SENSORS_PREVIEW_CHARS = 48

    /**
     * Single-file chooser whose file list is limited by isSupportedSensorFile.
     */
    private fun createSensorFileChooserDescriptor(): FileChooserDescriptor {
      return FileChooserDescriptorFactory.singleFile()
        .withTitle(StreamingBundle.message("sensor.replay.dialog.import.chooser.title"))
        .withDescription(StreamingBundle.message("sensor.replay.dialog.import.chooser.description"))
        .withFileFilter(::isSupportedSensorFile)
    }

    /**
     * Files with no usable extension are accepted: "rec", ".hidden" and "rec." all return true. A
     * suffix counts as an extension only if it is alphanumeric with at least one letter. So
     * "rec.001" and "rec.tar-gz" are accepted, "rec.PB" is accepted as "pb", and "rec.txt" is
     * rejected.
     */
    private fun isSupportedSensorFile(file: VirtualFile): Boolean {
      val name = file.name
      val dotIndex = name.lastIndexOf('.')

      // Support typical extensions plus extension-less recordings.
      if (dotIndex <= 0 || dotIndex == name.lastIndex) {
        return true
      }

      val extension = name.substring(dotIndex + 1)

      // A suffix that doesn't look like an extension (no letters or other characters) is treated as part of the name.
      val isExtension = extension.all(Char::isLetterOrDigit) && extension.any(Char::isLetter)

      return !isExtension || extension.lowercase(Locale.ROOT) in SUPPORTED_FILE_EXTENSIONS
    }

    /**
     * Blank entries and strings that cannot form a path are dropped. Relative entries resolve
     * against the working directory. Duplicates left after normalization are removed, keeping the
     * first occurrence's position.
     */
    private fun getPersistedSensorFiles(): List<Path> {
      val properties = PropertiesComponent.getInstance()
      val rawPaths = properties.getList(SAVED_SENSOR_FILES_PROPERTY) ?: return emptyList()

      return rawPaths
        .asSequence()
        .filter(String::isNotBlank)
        .mapNotNull { raw ->
          return@mapNotNull try {
            Path.of(raw).toAbsolutePath().normalize()
          }
          catch (_: InvalidPathException) {
            null
          }
        }
        .distinct()
        .toList()
    }

    /**
     * An empty list stores null instead of an empty list. Paths are stored in system-independent
     * form with forward slashes.
     */
    private fun setPersistedSensorFiles(paths: List<Path>) {
      val properties = PropertiesComponent.getInstance()

      if (paths.isEmpty()) {
        properties.setList(SAVED_SENSOR_FILES_PROPERTY, null)
      }
      else {
        properties.setList(
          SAVED_SENSOR_FILES_PROPERTY,
          paths.distinct().map { path -> FileUtil.toSystemIndependentName(path.toString()) },
        )
      }
    }

    /**
     * Read-modify-write of the stored list: the path is appended at the end only if it is absent,
     * so a repeated import does not write again.
     */
    private fun addPersistedSensorFile(path: Path) {
      val current = getPersistedSensorFiles()
      if (path !in current) {
        setPersistedSensorFiles(
          buildList(current.size + 1) {
            addAll(current)
            add(path)
          },
        )
      }
    }

    /**
     * The property is rewritten only when at least one stored path actually matched.
     */
    private fun removePersistedSensorFiles(pathsToRemove: Set<Path>) {
      if (pathsToRemove.isEmpty()) {
        return
      }

      val current = getPersistedSensorFiles()
      val updated = current.filterNot { it in pathsToRemove }
      if (updated.size != current.size) {
        setPersistedSensorFiles(updated)
      }
    }

    /**
     * Key under which the emulator holds its shared session list.
     */
    private val SAVED_SESSIONS_KEY =
      Key.create<MutableList<SensorSessionItem>>("com.android.tools.idea.streaming.emulator.dialogs.SensorReplayDialog.savedSessions")

    /**
     * Compared against the lowercased extension, so the match ignores case.
     */
    private val SUPPORTED_FILE_EXTENSIONS =
      setOf(
        "bin",
        "pb",
        "textproto",
      )

    // Stable storage key (should not change with refactors).
    @NonNls
    @VisibleForTesting
    const val SAVED_SENSOR_FILES_PROPERTY = "com.android.tools.idea.streaming.emulator.sensor.replay.saved.files"

    /**
     * Returns the emulator's existing list if there is one. Otherwise it races to install a new
     * CopyOnWriteArrayList with putUserDataIfAbsent. Only the caller whose list wins attaches a
     * cleanup that closes the sessions when the emulator is disposed.
     */
    private fun getOrCreateSavedSessions(emulator: EmulatorController): MutableList<SensorSessionItem> {
      // Reuse saved sessions across dialog re-opens for the same emulator.
      emulator.getUserData(SAVED_SESSIONS_KEY)?.let { return it }

      val created = CopyOnWriteArrayList<SensorSessionItem>()

      val existingOrNew = emulator.putUserDataIfAbsent(SAVED_SESSIONS_KEY, created)

      // Only the caller whose list got installed registers the cleanup that closes the sessions with the emulator.
      val shouldInstallCleaner = existingOrNew === created

      if (!shouldInstallCleaner) {
        return existingOrNew
      }

      val savedSessions = created

      val cleaner = Disposable {
        // The list is copied and cleared before closing, so no dialog can pick a closed session
        // out of the shared list.
        val sessions = savedSessions.toList()

        savedSessions.clear()

        sessions.forEach { it.close() }
      }

      // Tie cleanup to the emulator's lifetime.
      // If it can't be registered (already disposing), dispose immediately.
      val registered = Disposer.tryRegister(emulator, cleaner)
      // If the emulator is already being disposed, the cleanup runs at once, leaving the returned
      // list empty.
      if (!registered) {
        Disposer.dispose(cleaner)
      }

      return existingOrNew
    }
  }

  /**
   * Flat square toolbar-style button with a plain-text tooltip and 3-pixel visual paddings for the
   * UI DSL.
   */
  private class IconButton(icon: Icon?, @Nls tooltip: String, action: () -> Unit) : JButton() {
    init {
      setIcon(icon)
      isOpaque = false
      setToolTipText(HtmlChunk.text(tooltip))
      putClientProperty("JButton.buttonType", "square")
      putClientProperty(DslComponentProperty.VISUAL_PADDINGS, UnscaledGaps(3))
      addActionListener { action() }
    }

    // Square button sized by its height.
    override fun getPreferredSize(): java.awt.Dimension {
      // Width is set to the height. For example, a base size of 30 by 24 becomes 24 by 24.
      val base = super.getPreferredSize()
      return java.awt.Dimension(base.height, base.height)
    }

    /**
     * The minimum size matches the preferred size, so layouts cannot squeeze the button out of
     * square.
     */
    override fun getMinimumSize(): java.awt.Dimension {
      return preferredSize
    }
  }
}
