/*
 * Shows a dialog that sets the image and size of the emulator camera's wall and table posters and
 * turns camera animations on or off. When it is built, it asks the emulator for the current
 * posters and copies each one into the matching PosterControl, unless the user has already edited
 * it. Each PosterControl owns its Swing components, keeps the poster state and sends a Poster
 * message to the emulator after every user edit. Animation changes go through a separate state
 * channel. In both cases the user's edits take priority over state that arrives later from the
 * emulator.
 */
package com.android.tools.idea.streaming.emulator.dialogs

import com.android.emulation.control.incubating.AnimationState
import com.android.emulation.control.incubating.Poster
import com.android.emulation.control.incubating.PosterList
import com.android.io.Images
import com.android.tools.adtui.ImageUtils
import com.android.tools.idea.protobuf.StringValue
import com.android.tools.idea.streaming.StreamingBundle
import com.android.tools.idea.streaming.StreamingBundle.message
import com.android.tools.idea.streaming.emulator.EmulatorController
import com.android.utils.throwIfCancellation
import com.intellij.icons.AllIcons
import com.intellij.ide.dnd.DnDEvent
import com.intellij.ide.dnd.DnDSupport
import com.intellij.ide.dnd.FileCopyPasteUtil
import com.intellij.ide.setToolTipText
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.fields.ExtendableTextComponent
import com.intellij.ui.components.fields.ExtendableTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.DslComponentProperty
import com.intellij.ui.dsl.builder.LabelPosition
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBImageIcon
import com.intellij.util.ui.JBUI
import java.awt.Dimension
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import javax.imageio.ImageIO
import javax.swing.JComponent
import javax.swing.JSlider
import javax.swing.JTextField
import javax.swing.SwingConstants
import javax.swing.border.LineBorder
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import org.jetbrains.annotations.NonNls

/**
 * Dialog for configuring the wall and table posters shown by the emulator camera, and for
 * enabling or disabling animations.
 */
class CameraDialog(emulator: EmulatorController) :
  AbstractExtendedControlsDialog(emulator, StreamingBundle.message("camera.dialog.title", emulator.emulatorId.avdName)) {

  private val wallPosterControl = PosterControl(WALL_POSTER, DEFAULT_WALL_MIN_WIDTH, DEFAULT_WALL_MAX_WIDTH)
  private val tablePosterControl = PosterControl(TABLE_POSTER, DEFAULT_TABLE_MIN_WIDTH, DEFAULT_TABLE_MAX_WIDTH)

  /**
   * Shown by the checkbox; it is overwritten by emulator state only until the user toggles it.
   */
  private var animationsEnabled = true
  /**
   * Set once by a user toggle and never cleared, so later emulator reports no longer overwrite the
   * user's choice.
   */
  private var animationsModified = false

  /**
   * The callback copies the emulator's tvOn flag into the dialog only while the user has not
   * toggled animations, so an incoming report cannot undo a pending user choice.
   */
  private val animationStateChannel: SendChannel<AnimationState> =
    createStateChannel(EmulatorController::getAnimationState, { state ->
      if (!animationsModified) {
        animationsEnabled = state.tvOn
        updateUi()
      }
    }, EmulatorController::setAnimationState)

  init {
    // Reads the poster list once, off the UI thread, then applies it on the UI context because it
    // changes component state.
    coroutineScope.launch {
      try {
        val posterList = emulator.listPosters()
        withContext(uiContext) {
          updateFromPosterList(posterList)
        }
      }
      catch (t: Throwable) {
        // Any failure other than cancellation is dropped, so the controls keep their default
        // ranges and show no image.
        t.throwIfCancellation()
      }
    }
  }

  override fun createPanel(): DialogPanel {
    return panel {
      group(message("camera.dialog.label.wall"), false) {
        row {
          wallPosterControl.createUi(this)
        }
      }
      group(message("camera.dialog.label.table"), false) {
        row {
          tablePosterControl.createUi(this)
        }
      }
      row {
        checkBox(message("camera.dialog.checkbox.enable.animations"))
            .applyToComponent {
              name = "enableAnimationsCheckBox"
              isSelected = animationsEnabled
              // Reacts only when isUpdatingUi is false, so assignments made by the updater below
              // are not taken as user edits.
              addActionListener { if (!isUpdatingUi) setAnimationsEnabledFromUi(isSelected) }
              // Syncs the checkbox from the field and assigns only on a mismatch, which avoids
              // extra action events.
              registerUiUpdater {
                if (isSelected != animationsEnabled) {
                  isSelected = animationsEnabled
                }
              }
            }
      }
    }
  }

  /**
   * Does nothing if the value has not changed; otherwise it marks the dialog modified and pushes
   * the new state.
   */
  private fun setAnimationsEnabledFromUi(enabled: Boolean) {
    if (animationsEnabled != enabled) {
      animationsEnabled = enabled
      animationsModified = true
      setStateModified(true)
      clearError()
      updateUi()
      // trySend does not suspend, so the UI thread is never blocked while the emulator is updated.
      animationStateChannel.trySend(AnimationState.newBuilder().setTvOn(enabled).build())
    }
  }

  /**
   * Updates both poster controls with the configuration received from the emulator.
   */
  private fun updateFromPosterList(posterList: PosterList) {
    // Posters with names other than the two known ones are ignored.
    for (poster in posterList.postersList) {
      when (poster.name) {
        WALL_POSTER -> wallPosterControl.updateFromProto(poster)
        TABLE_POSTER -> tablePosterControl.updateFromProto(poster)
      }
    }
    updateUi()
  }

  /**
   * One instance per poster name: it holds the width range, the scale and the image, builds the
   * row UI and sends updates through its own conflated channel.
   */
  private inner class PosterControl(
    private val posterName: String,
    defaultMinWidth: Float,
    defaultMaxWidth: Float,
  ) {
    /**
     * The limits are in meters; scale is a fraction of maxWidth, kept between minWidth / maxWidth
     * and 1.
     */
    var minWidth = defaultMinWidth
      private set
    var maxWidth = defaultMaxWidth
      private set
    var scale = 1f
      private set
    var filePath: String? = null
      private set
    var previewImage: BufferedImage? = null // Image shown in the preview.
      private set
    /**
     * Once true, updateFromProto ignores emulator data, so a late poster list cannot overwrite the
     * user's edits.
     */
    private var modified = false

    /**
     * For example, scale 0.5 with maxWidth 2.0 gives 1.0 m; scale 0.05 would give 0.1 m, which is
     * raised to minWidth 0.2.
     */
    val sizeInMeters: Float
      get() = (scale * maxWidth).coerceIn(minWidth, maxWidth)

    /**
     * Built when the control is constructed, so the sender coroutine runs even if createUi is
     * never called.
     */
    private val posterChannel: SendChannel<Poster> = createPosterChannel()

    // Components
    private lateinit var imagePreviewLabel: JBLabel
    private lateinit var fileNameField: ExtendableTextField
    private lateinit var sizeRow: Row  // Shown only when an image is selected.
    private lateinit var sizeSlider: JSlider
    private lateinit var sizeField: JTextField

    // Action button for the file name field.
    private val browseExtension = ExtendableTextComponent.Extension.create(
        AllIcons.General.OpenDisk, AllIcons.General.OpenDiskHover,
        message("camera.dialog.button.browse.image"), true, this::openFileChooser)
    private val removeExtension = ExtendableTextComponent.Extension.create(
        AllIcons.Actions.Close, AllIcons.Actions.CloseHovered,
        message("camera.dialog.button.remove.image"), true, this::removePosterImage)

    private fun createPosterChannel(): SendChannel<Poster> {
      // CONFLATED keeps only the newest unsent poster, so a fast slider drag collapses into the
      // latest value instead of a queue.
      val channel = Channel<Poster>(Channel.CONFLATED)
      // Closing the channel on disposal ends the for loop below and so ends the sender coroutine.
      onDispose {
        channel.close()
      }
      coroutineScope.launch {
        // Posters are sent one at a time, in order. A failed setPoster is dropped and the loop
        // goes on to the next poster.
        for (poster in channel) {
          try {
            emulator.setPoster(poster)
          }
          catch (t: Throwable) {
            t.throwIfCancellation()
          }
        }
      }
      return channel
    }

    fun updateFromProto(poster: Poster) {
      // User edits take priority over emulator data.
      if (modified) {
        return
      }
      // A range is accepted only if min is positive and max is strictly larger. For example, min
      // 0.3 with max 0.3 is rejected and the current range stays.
      if (poster.minWidth > 0 && poster.maxWidth > poster.minWidth) {
        minWidth = poster.minWidth
        maxWidth = poster.maxWidth
      }
      // For example, min 0.2 and max 2.0 give minScale 0.1.
      val minScale = if (maxWidth > 0) minWidth / maxWidth else 0f
      // A non-positive scale means full width (1). Otherwise the scale is clamped, so 0.05 becomes
      // 0.1 in the example above.
      scale = if (poster.scale > 0) poster.scale.coerceIn(minScale, 1f) else 1f
      // An empty file name counts as no file.
      val path = if (poster.hasFileName() && poster.fileName.value.isNotEmpty()) poster.fileName.value else null
      // Image bytes sent by the emulator take precedence. The file on disk is read only when no
      // bytes are present.
      val image = if (poster.hasImage() && !poster.image.value.isEmpty()) {
        poster.image.value.toByteArray().readBufferedImage()
      }
      else {
        path?.let { Path.of(it).readBufferedImage() }
      }
      // An image counts as applied only when both a path and a decodable image exist. A path with
      // unreadable data clears both.
      if (path == null || image == null) {
        filePath = null
        previewImage = null
      }
      else {
        filePath = path
        previewImage = image
      }
    }

    fun createUi(row: Row) {
      // The label shows placeholder text until refreshComponents puts in an icon.
      imagePreviewLabel = JBLabel(message("camera.dialog.no.image.applied"), SwingConstants.CENTER).apply {
        name = "${posterName}ImagePreview"
        isOpaque = true
        background = PREVIEW_BACKGROUND
        border = LineBorder(JBColor.border(), 1)
        preferredSize = JBUI.size(PREVIEW_WIDTH, PREVIEW_HEIGHT)
        minimumSize = preferredSize
        maximumSize = preferredSize
      }

      val controlsContainer = panel {
        row {
          val fileNameLabel = message("camera.dialog.label.file.name")
          cell(ExtendableTextField()).label(fileNameLabel, LabelPosition.TOP)
              .accessibleName(fileNameLabel.removeSuffix(":"))
              .align(AlignX.FILL)
              .resizableColumn()
              .applyToComponent {
                name = "${posterName}FileNameField"
                // Read-only: the file name changes only through the browse button, the remove
                // button or a drop.
                isEditable = false
                columns = 14
                fileNameField = this
              }
        }.layout(RowLayout.PARENT_GRID)

        sizeRow = row {
          val sizeLabel = message("camera.dialog.label.size")
          // The slider works in hundredths of a meter; the 0.2 to 2.0 m wall range becomes 20 to
          // 200.
          slider((minWidth * SLIDER_STEPS_PER_METER).roundToInt(), (maxWidth * SLIDER_STEPS_PER_METER).roundToInt(), 0, 0)
              .label(sizeLabel, LabelPosition.TOP)
              .accessibleName(sizeLabel.removeSuffix(":"))
              .align(AlignX.FILL)
              .resizableColumn()
              .applyToComponent {
                name = "${posterName}SizeSlider"
                paintLabels = false
                paintTicks = false
                preferredSize = Dimension(JBUIScale.scale(SLIDER_WIDTH), preferredSize.height)
                putClientProperty(DslComponentProperty.VISUAL_PADDINGS, UnscaledGaps(left = 11, right = 11))
                // Changes made while isUpdatingUi is set are skipped, so only user drags reach
                // onSliderChanged.
                addChangeListener { if (!isUpdatingUi) onSliderChanged(value) }
                sizeSlider = this
              }
          textField()
              .applyToComponent {
                name = "${posterName}SizeField"
                border = JBUI.Borders.empty()
                isOpaque = false
                isEditable = false
                isFocusable = false
                horizontalAlignment = SwingConstants.RIGHT
                columns = 5
                sizeField = this
              }
        }.layout(RowLayout.PARENT_GRID)
      }.apply {
        name = "${posterName}ControlsContainer"
        // Keep the controls from shrinking below their preferred size.
        minimumSize = preferredSize
      }

      // Both the preview and the controls accept dropped files.
      installDropTarget(imagePreviewLabel)
      installDropTarget(controlsContainer)

      row.cell(imagePreviewLabel).align(AlignY.TOP)
      row.cell(controlsContainer).align(AlignX.FILL).align(AlignY.TOP).resizableColumn()

      // Registered so that every updateUi call refreshes this control. The direct call fills in
      // the initial values.
      registerUiUpdater { refreshComponents() }
      refreshComponents()
    }

    private fun refreshComponents() {
      // Returns early until createUi has built the components, because the lateinit fields are
      // read below.
      if (!::imagePreviewLabel.isInitialized) {
        return
      }
      // Preview and file name/tooltip.
      val img = previewImage
      val path = filePath
      // The size row and the remove button are shown only when an image is applied.
      if (img != null && path != null) {
        imagePreviewLabel.icon = JBImageIcon(img.scaleToFit(
            JBUIScale.scale(PREVIEW_WIDTH) - 2, JBUIScale.scale(PREVIEW_HEIGHT) - 2))
        imagePreviewLabel.text = null
        // Shows just the file name; the full path goes into the tooltip.
        val fileName = Path.of(path).fileName?.toString() ?: path
        fileNameField.text = fileName
        fileNameField.setToolTipText(HtmlChunk.text(path))
        fileNameField.setExtensions(browseExtension, removeExtension)
        sizeRow.visible(true)
      }
      else {
        imagePreviewLabel.icon = null
        imagePreviewLabel.text = message("camera.dialog.no.image.applied")
        fileNameField.text = ""
        fileNameField.toolTipText = null
        fileNameField.setExtensions(browseExtension)
        sizeRow.visible(false)
      }
      // Size slider (whose range follows the min/max width).
      val minSteps = (minWidth * SLIDER_STEPS_PER_METER).roundToInt()
      val maxSteps = (maxWidth * SLIDER_STEPS_PER_METER).roundToInt()
      if (sizeSlider.minimum != minSteps) {
        sizeSlider.minimum = minSteps
      }
      if (sizeSlider.maximum != maxSteps) {
        sizeSlider.maximum = maxSteps
      }
      // For example, 1.0 m becomes 100 steps, clamped to the slider's range.
      val sliderVal = (sizeInMeters * SLIDER_STEPS_PER_METER).roundToInt().coerceIn(minSteps, maxSteps)
      if (sizeSlider.value != sliderVal) {
        sizeSlider.value = sliderVal
      }
      // Size text field.
      val formattedSize = formatMeters(sizeInMeters)
      if (sizeField.text != formattedSize) {
        sizeField.text = formattedSize
      }
    }

    private fun openFileChooser() {
      clearError()
      val descriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
          .withExtensionFilter(message("camera.dialog.file.chooser.filter"), *SUPPORTED_EXTENSIONS)
          .withTitle(message("camera.dialog.file.chooser.title"))
          .withDescription(message("camera.dialog.file.chooser.description"))
      val properties = PropertiesComponent.getInstance()
      // Opens in the last directory used, if it is still present on the local file system.
      val initialDir = properties.getValue(LAST_POSTER_DIRECTORY_PROPERTY)?.let {
        LocalFileSystem.getInstance().findFileByPath(it)
      }
      // A cancelled chooser returns null and nothing changes.
      val file = FileChooser.chooseFile(descriptor, project, initialDir) ?: return
      // Remembers the chosen file's directory for the next browse or drop.
      file.parent?.path?.let {
        properties.setValue(LAST_POSTER_DIRECTORY_PROPERTY, it)
      }
      applyImageFile(Path.of(file.path))
    }

    /**
     * Loads the given PNG/JPEG/JPG file as the image for this poster and immediately
     * sends the updated poster configuration to the emulator. On error shows an error
     * message in the dialog (which is hidden when the next edit is made).
     */
    private fun applyImageFile(path: Path) {
      clearError()
      // A file that cannot be decoded leaves the current poster unchanged.
      val image = path.readBufferedImage()
      if (image == null) {
        showError(message("camera.dialog.error.invalid.image", path.fileName ?: path))
        return
      }
      filePath = path.toString()
      previewImage = image
      // Marks the control edited, which blocks later updateFromProto calls.
      modified = true
      setStateModified(true)
      updateUi()
      sendPosterUpdate(includeFileName = true)
    }

    private fun removePosterImage() {
      clearError()
      // Removing when nothing is applied sends no update and does not mark the dialog modified.
      if (filePath == null && previewImage == null) {
        return
      }
      filePath = null
      previewImage = null
      modified = true
      setStateModified(true)
      updateUi()
      sendPosterUpdate(includeFileName = true)
    }

    private fun onSliderChanged(sliderValue: Int) {
      clearError()
      // For example, slider value 150 gives 1.5 m, and with maxWidth 2.0 that gives scale 0.75.
      val newMeters = (sliderValue.toFloat() / SLIDER_STEPS_PER_METER).coerceIn(minWidth, maxWidth)
      // The scale is clamped to the same range updateFromProto uses. A non-positive maxWidth falls
      // back to full size.
      val newScale = if (maxWidth > 0) (newMeters / maxWidth).coerceIn(minWidth / maxWidth, 1f) else 1f
      // Rounding to steps can produce the scale already stored, and then nothing is sent.
      if (scale != newScale) {
        scale = newScale
        modified = true
        setStateModified(true)
        updateUi()
        sendPosterUpdate(includeFileName = false)
      }
    }

    /** Sends the current poster configuration to the emulator. */
    private fun sendPosterUpdate(includeFileName: Boolean) {
      // A slider update carries only the name and the scale. The file name is added only when the
      // image itself has changed.
      val builder = Poster.newBuilder().setName(posterName).setScale(scale)
      if (includeFileName) {
        // An empty file name tells the emulator that the image was removed.
        builder.setFileName(StringValue.of(filePath ?: ""))
      }
      // On the conflated channel, trySend replaces any poster not yet sent.
      posterChannel.trySend(builder.build())
    }

    private fun installDropTarget(component: JComponent) {
      // Each drop target gets its own disposable, released when the dialog is disposed.
      val disposable = Disposer.newDisposable()
      onDispose { Disposer.dispose(disposable) }
      DnDSupport.createBuilder(component)
          .enableAsNativeTarget()
          .setTargetChecker { event ->
            val possible = getDroppedImageFile(event) != null
            // Sets whether this drag can be dropped and returns true, so every drag is handled
            // here.
            event.isDropPossible = possible
            true
          }
          .setDisposableParent(disposable)
          .setDropHandler { event ->
            val file = getDroppedImageFile(event) ?: return@setDropHandler
            // Stores the directory of a dropped file too, so the next browse opens there.
            file.parent?.toString()?.let {
              PropertiesComponent.getInstance().setValue(LAST_POSTER_DIRECTORY_PROPERTY, it)
            }
            applyImageFile(file)
          }
          .install()
    }
  }

  companion object {
    @NonNls const val WALL_POSTER = "wall"
    @NonNls const val TABLE_POSTER = "table"
    @NonNls const val LAST_POSTER_DIRECTORY_PROPERTY = "com.android.tools.idea.streaming.camera.dialog.last.dir"
    /**
     * Matched in lowercase by getDroppedImageFile and used as the chooser's filter.
     */
    @NonNls private val SUPPORTED_EXTENSIONS = arrayOf("png", "jpg", "jpeg")

    /**
     * Default min/max for the wall and table posters, which are used when the emulator
     * doesn't communicate them back.
     */
    private const val DEFAULT_WALL_MIN_WIDTH = 0.2f
    private const val DEFAULT_WALL_MAX_WIDTH = 2.0f
    private const val DEFAULT_TABLE_MIN_WIDTH = 0.2f
    private const val DEFAULT_TABLE_MAX_WIDTH = 1.0f

    /**
     * Size of the image preview in the dialog.
     */
    private const val PREVIEW_WIDTH = 160
    private const val PREVIEW_HEIGHT = 120
    private const val SLIDER_WIDTH = 150  // Width of the size slider.

    /** Number of slider steps per meter shown in the dialog. */
    const val SLIDER_STEPS_PER_METER = 100

    /** Background shown behind the image preview. */
    private val PREVIEW_BACKGROUND = JBColor(0xE8EAED, 0x3C3F41)

    /**
     * Always two decimals with a US decimal point.
     */
    private fun formatMeters(meters: Float): String = String.format(Locale.US, "%.2f m", meters)

    private fun Path.readBufferedImage(): BufferedImage? =
      try {
        // Read failures give null, which callers report as an invalid image or treat as no image.
        Images.readImage(this)
      }
      catch (_: Exception) {
        null
      }

    private fun ByteArray.readBufferedImage(): BufferedImage? =
      try {
        // Bytes that are not a decodable image give null.
        ImageIO.read(ByteArrayInputStream(this))
      }
      catch (_: Exception) {
        null
      }

    /**
     * Scaled image that fits within the given bounds preserving the aspect ratio.
     */
    private fun BufferedImage.scaleToFit(maxWidth: Int, maxHeight: Int): BufferedImage {
      // Bounds or sizes that are not positive return the image unchanged.
      if (width <= 0 || height <= 0 || maxWidth <= 0 || maxHeight <= 0) {
        return this
      }
      // The smaller ratio keeps the whole image inside the bounds. For example, 320x240 in 158x118
      // uses min(0.494, 0.492) = 0.492. A smaller image gets a ratio above 1 and is enlarged.
      val scale = minOf(maxWidth.toDouble() / width, maxHeight.toDouble() / height)
      return if (scale == 1.0) this else ImageUtils.scale(this, scale)
    }

    /**
     * Returns the single supported image file in the dragged-in files list, or null
     * if the drag-in does not carry a suitable file.
     */
    internal fun getDroppedImageFile(event: DnDEvent): Path? {
      // Drags that carry no file list are rejected.
      if (!FileCopyPasteUtil.isFileListFlavorAvailable(event)) {
        return null
      }
      val files = FileCopyPasteUtil.getFileListFromAttachedObject(event.getAttachedObject())
      // Drags with several files are rejected, even if one of them is an image.
      if (files.size != 1) {
        return null
      }
      val file = files[0]
      // The extension is lowercased, so "PNG" and "png" both match.
      val extension = file.extension.lowercase()
      val path = file.toPath()
      // Directories and files that do not exist are rejected even if the name has an image
      // extension.
      return if (extension in SUPPORTED_EXTENSIONS && Files.isRegularFile(path)) path else null
    }
  }
}
