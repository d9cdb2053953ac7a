/*
 * Builds an emulator dialog where the user picks an image for each of two named posters in the
 * camera's virtual scene, sizes it with a slider and toggles scene animations. On open it asks the
 * emulator for its current posters. For any poster the user has not yet edited, it copies the
 * width bounds, scale and image into that poster's control. Each user edit updates the control's
 * fields, marks the dialog state modified, refreshes components through registered UI updaters,
 * and queues a Poster message that a background coroutine sends to the emulator. Pending messages
 * sit in an atomic reference and a conflated channel wakes the sender, so rapid edits collapse
 * into the latest message.
 */
package com.android.tools.idea.streaming.emulator.dialogs

import com.android.emulation.control.incubating.AnimationState
import com.android.emulation.control.incubating.Poster
import com.android.emulation.control.incubating.PosterList
import com.android.io.Images
import com.android.tools.adtui.ImageUtils
import com.android.tools.idea.protobuf.StringValue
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
import java.util.concurrent.atomic.AtomicReference
import javax.imageio.ImageIO
import javax.swing.JComponent
import javax.swing.JSlider
import javax.swing.JTextField
import javax.swing.SwingConstants
import javax.swing.border.LineBorder
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.channels.onSuccess
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * Controls poster images in the virtual scene of the emulator camera and its animations.
 * Poster sizes are in meters.
 */
class CameraDialog(emulator: EmulatorController) :
  AbstractExtendedControlsDialog(emulator,
                                 message("camera.dialog.title", emulator.emulatorId.avdName)) {

  /**
   * Each control owns its own bounds, pending message and sender coroutine, so wall and table
   * updates never share state.
   */
  private val wallPosterControl = PosterControl(WALL_POSTER, DEFAULT_WALL_MIN_WIDTH, DEFAULT_WALL_MAX_WIDTH)
  private val tablePosterControl = PosterControl(TABLE_POSTER, DEFAULT_TABLE_MIN_WIDTH, DEFAULT_TABLE_MAX_WIDTH)
  private var animationsEnabled = true
  /**
   * Once set by a user toggle, animation states read from the emulator no longer overwrite the
   * checkbox.
   */
  private var animationsModified = false
  /**
   * The middle lambda handles states obtained through getAnimationState and does nothing after the
   * user has toggled animations; user changes are written through setAnimationState.
   */
  private val animationStateChannel = createStateChannel(EmulatorController::getAnimationState, { state ->
    if (!animationsModified) {
      animationsEnabled = state.tvOn
      updateUi()
    }
  }, EmulatorController::setAnimationState)

  init {
    // The list is fetched on the coroutine scope, but applied on uiContext so control fields and
    // components change on the UI side.
    val initialStateJob = coroutineScope.launch {
      try {
        val posterList = emulator.listPosters()
        withContext(uiContext) {
          updateFromPosterList(posterList)
        }
      } catch (e: Throwable) {
        // Cancellation is rethrown so the job ends normally; any other failure keeps the default
        // bounds and no image.
        throwIfCancellation(e)
        // Cannot read existing posters - ignore.
      }
    }

    onDispose {
      // Cancelling here keeps a late response from touching a disposed dialog.
      initialStateJob.cancel()
    }
  }

  override fun createPanel(): DialogPanel = panel {
    group(message("camera.dialog.label.wall"), indent = false) {
      row {
        wallPosterControl.createUi(this)
      }
    }
    group(message("camera.dialog.label.table"), indent = false) {
      row {
        tablePosterControl.createUi(this)
      }
    }
    row {
      checkBox(message("camera.dialog.checkbox.enable.animations")).applyToComponent {
        name = "enableAnimationsCheckBox"
        isSelected = animationsEnabled
        // Changes made while the UI is being refreshed are ignored, so only user clicks reach
        // setAnimationsEnabledFromUi.
        addActionListener { if (!isUpdatingUi) setAnimationsEnabledFromUi(isSelected) }
        registerUiUpdater {
          // Writing only on a difference avoids redundant component events during refresh.
          if (isSelected != animationsEnabled) {
            isSelected = animationsEnabled
          }
        }
      }
    }
  }

  private fun setAnimationsEnabledFromUi(enabled: Boolean) {
    // A repeated value is a no-op; otherwise the new TV state is recorded, the dialog is marked
    // modified and the state is offered to the channel without suspending.
    if (animationsEnabled != enabled) {
      animationsEnabled = enabled
      animationsModified = true
      setStateModified(true)
      clearError()
      updateUi()
      val state = AnimationState.newBuilder().setTvOn(enabled).build()
      animationStateChannel.trySend(state)
    }
  }

  private fun updateFromPosterList(posterList: PosterList) {
    // Posters whose names match neither constant are ignored, and the UI is refreshed once after
    // all are applied.
    for (poster in posterList.postersList) {
      when (poster.name) {
        WALL_POSTER -> wallPosterControl.updateFromProto(poster)
        TABLE_POSTER -> tablePosterControl.updateFromProto(poster)
      }
    }
    updateUi()
  }

  /**
   * Holds one poster's state; scale is a fraction of maxWidth kept within minWidth / maxWidth to
   * 1, and modified blocks later emulator data from replacing user edits.
   */
  private inner class PosterControl(private val posterName: String, defaultMinWidth: Float, defaultMaxWidth: Float) {
    var minWidth = defaultMinWidth
      private set
    var maxWidth = defaultMaxWidth
      private set
    var scale = 1f
      private set
    var filePath: String? = null
      private set
    var previewImage: BufferedImage? = null
      private set
    private var modified = false
    /**
     * Holds the newest unsent message; the sender takes it with getAndSet(null), so each message
     * goes out at most once and superseded ones are dropped.
     */
    private val pendingPoster = AtomicReference<Poster?>()
    private val posterUpdateSignal = createPosterUpdateChannel()
    private lateinit var imagePreviewLabel: JBLabel
    private lateinit var fileNameField: ExtendableTextField
    private lateinit var sizeRow: Row
    private lateinit var sizeSlider: JSlider
    private lateinit var sizeField: JTextField
    private val browseExtension = ExtendableTextComponent.Extension.create(
      AllIcons.General.OpenDisk, AllIcons.General.OpenDiskHover,
      message("camera.dialog.button.browse.image"), true) { openFileChooser() }
    private val removeExtension = ExtendableTextComponent.Extension.create(
      AllIcons.Actions.Close, AllIcons.Actions.CloseHovered,
      message("camera.dialog.button.remove.image"), true) { removePosterImage() }

    /**
     * With wall defaults 0.2 to 2 m, scale 0.5 gives 1.0 m, while scale 0.05 would give 0.1 m and
     * is raised to 0.2 m.
     */
    val sizeInMeters: Float
      get() = (scale * maxWidth).coerceIn(minWidth, maxWidth)

    private fun createPosterUpdateChannel(): SendChannel<Unit> {
      // Conflation merges signals sent before the sender wakes; that loses nothing because the
      // signal only means "check pendingPoster".
      val channel = Channel<Unit>(Channel.CONFLATED)
      onDispose {
        // Closing makes receiveCatching fail, which ends the sender loop below.
        channel.close()
      }
      coroutineScope.launch {
        while (true) {
          channel.receiveCatching().onSuccess {
            pendingPoster.getAndSet(null)?.let {
              try {
                emulator.setPoster(it)
              }
              catch (e: Throwable) {
                // Send failures other than cancellation are dropped; the next edit sends a fresh
                // message.
                throwIfCancellation(e)
              }
            }
          }.onFailure {
            return@launch // The channel has been closed.
          }
        }
      }
      return channel
    }

    fun updateFromProto(poster: Poster) {
      // Do not overwrite the user's modifications.
      if (modified) {
        return
      }

      // Emulator bounds are accepted only if positive and strictly increasing, so min 0.3 with max
      // 0.3 keeps the defaults.
      if (poster.minWidth > 0 && poster.maxWidth > poster.minWidth) {
        minWidth = poster.minWidth
        maxWidth = poster.maxWidth
      }
      // With 0.2 and 2, minScale is 0.1; a reported scale of 0.05 becomes 0.1, and zero or
      // negative becomes 1.
      val minScale = if (maxWidth > 0) minWidth / maxWidth else 0f
      scale = if (poster.scale > 0) poster.scale.coerceIn(minScale, 1f) else 1f

      // An empty file name counts as no file.
      val path = if ((poster.hasFileName())) poster.fileName.value.ifEmpty { null } else null
      // Embedded image bytes take precedence; the file is read only when no bytes are present.
      val image = if (poster.hasImage() && !poster.image.value.isEmpty()) readBufferedImage(poster.image.value.toByteArray()) else (path?.let { readBufferedImage(Path.of(it)) })

      // Both a path and a decodable image are required; anything less clears the poster.
      if (path != null && image != null) {
        filePath = path
        previewImage = image
      }
      else {
        filePath = null
        previewImage = null
      }
    }

    /**
     * Assigns the lateinit component fields, so refreshComponents does nothing until this has run.
     */
    fun createUi(row: Row) {
      val label = JBLabel(message("camera.dialog.no.image.applied"), SwingConstants.CENTER)
      label.name = posterName + "ImagePreview"
      label.isOpaque = true
      label.background = PREVIEW_BACKGROUND
      label.border = LineBorder(JBColor.border(), 1)
      val previewSize = JBUI.size(PREVIEW_WIDTH, PREVIEW_HEIGHT)
      label.preferredSize = previewSize
      label.minimumSize = previewSize
      label.maximumSize = previewSize
      imagePreviewLabel = label

      val panel = panel {
        row {
          cell(ExtendableTextField())
            .label(message("camera.dialog.label.file.name"), LabelPosition.TOP)
            .accessibleName(message("camera.dialog.label.file.name").removeSuffix(":"))
            .align(AlignX.FILL)
            .resizableColumn()
            .applyToComponent {
              name = posterName + "FileNameField"
              isEditable = false
              columns = 14
              fileNameField = this
            }
        }.layout(RowLayout.PARENT_GRID)
        sizeRow = row {
          // Slider units are SLIDER_STEPS_PER_METER steps per meter, so 0.2 to 2 m maps to 20 to
          // 200; refreshComponents sets the actual value.
          slider((minWidth * SLIDER_STEPS_PER_METER).roundToInt(), (maxWidth * SLIDER_STEPS_PER_METER).roundToInt(), 0, 0)
            .label(message("camera.dialog.label.size"), LabelPosition.TOP)
            .accessibleName(message("camera.dialog.label.size").removeSuffix(":"))
            .align(AlignX.FILL)
            .resizableColumn()
            .applyToComponent {
              name = posterName + "SizeSlider"
              paintLabels = false
              paintTicks = false
              preferredSize = Dimension(JBUIScale.scale(SLIDER_WIDTH), preferredSize.height)
              putClientProperty(DslComponentProperty.VISUAL_PADDINGS, UnscaledGaps(left = 11, right = 11))
              // Without the guard, programmatic value changes in refreshComponents would mark the
              // poster modified and resend it.
              addChangeListener { if (!isUpdatingUi) onSliderChanged(value) }
              sizeSlider = this
            }
          textField().applyToComponent {
            name = posterName + "SizeField"
            border = JBUI.Borders.empty()
            isOpaque = false
            isEditable = false
            isFocusable = false
            horizontalAlignment = SwingConstants.RIGHT
            columns = 5
            sizeField = this
          }
        }.layout(RowLayout.PARENT_GRID)
      }
      panel.name = posterName + "ControlsContainer"
      // Pinning the minimum to the preferred size stops the grid from squeezing the fields.
      panel.minimumSize = panel.preferredSize

      // Both the preview and the controls accept a dropped image file.
      installDropTarget(imagePreviewLabel)
      installDropTarget(panel)

      row.cell(imagePreviewLabel)
        .align(AlignY.TOP)
      row.cell(panel)
        .align(AlignX.FILL)
        .align(AlignY.TOP)
        .resizableColumn()

      registerUiUpdater {
        refreshComponents()
      }

      // Runs once immediately so the new components show the current state without waiting for the
      // next updateUi.
      refreshComponents()
    }

    /**
     * Every setter is guarded by a comparison so unchanged values fire no listeners.
     */
    private fun refreshComponents() {
      if (!this@PosterControl::imagePreviewLabel.isInitialized) {
        return // The UI is not initialized yet.
      }

      val img = previewImage
      val path = filePath
      if (img != null && path != null) {
        // Two pixels are subtracted for the one-pixel border on each side of the preview label.
        val scaledImage = scaleToFit(img, JBUIScale.scale(PREVIEW_WIDTH) - 2, JBUIScale.scale(PREVIEW_HEIGHT) - 2)
        imagePreviewLabel.icon = JBImageIcon(scaledImage)
        imagePreviewLabel.text = null
        val fileName = Path.of(path).fileName
        // A root path has no file name, so the full path is shown instead.
        fileNameField.text = fileName?.toString() ?: path
        fileNameField.setToolTipText(HtmlChunk.text(path))
        // The remove button is offered only while an image is applied, and the size row is hidden
        // without one.
        fileNameField.setExtensions(browseExtension, removeExtension)
        sizeRow.visible(true)
      }
      else {
        imagePreviewLabel.icon = null
        imagePreviewLabel.text = message("camera.dialog.no.image.applied")
        fileNameField.text = ""
        fileNameField.setToolTipText(null)
        fileNameField.setExtensions(browseExtension)
        sizeRow.visible(false)
      }

      val minSteps = (minWidth * SLIDER_STEPS_PER_METER).roundToInt()
      val maxSteps = (maxWidth * SLIDER_STEPS_PER_METER).roundToInt()
      if (sizeSlider.minimum != minSteps) {
        sizeSlider.minimum = minSteps
      }
      if (sizeSlider.maximum != maxSteps) {
        sizeSlider.maximum = maxSteps
      }

      // Scale 0.5 with max 2 m gives 1.0 m, i.e. slider value 100.
      val sliderVal = (sizeInMeters * SLIDER_STEPS_PER_METER).roundToInt().coerceIn(minSteps, maxSteps)
      if (sizeSlider.value != sliderVal) {
        sizeSlider.value = sliderVal
      }

      val formattedSize = formatMeters(sizeInMeters)
      if (sizeField.text != formattedSize) {
        sizeField.text = formattedSize
      }
    }

    /**
     * Starts in the last remembered directory, and remembers the chosen file's parent; cancelling
     * returns without changes.
     */
    private fun openFileChooser() {
      clearError()
      val descriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor().withExtensionFilter(message("camera.dialog.file.chooser.filter"), *SUPPORTED_EXTENSIONS)
        .withTitle(message("camera.dialog.file.chooser.title"))
        .withDescription(message("camera.dialog.file.chooser.description"))
      val initialDir = PropertiesComponent.getInstance().getValue(LAST_POSTER_DIRECTORY_PROPERTY)
        ?.let { LocalFileSystem.getInstance().findFileByPath(it) }
      val file = FileChooser.chooseFile(descriptor, project, initialDir) ?: return
      file.parent?.path?.let { PropertiesComponent.getInstance().setValue(LAST_POSTER_DIRECTORY_PROPERTY, it) }
      applyImageFile(Path.of(file.path))
    }

    /**
     * An unreadable image shows an error and leaves the state untouched; success sends a message
     * carrying the new path.
     */
    private fun applyImageFile(path: Path) {
      clearError()
      val image = readBufferedImage(path)
      if (image == null) {
        val fileName = path.fileName ?: path
        showError(message("camera.dialog.error.invalid.image", fileName))
        return
      }

      filePath = path.toString()
      previewImage = image
      modified = true
      setStateModified(true)
      updateUi()
      sendPosterUpdate(true)
    }

    private fun removePosterImage() {
      clearError()
      // With nothing to remove, no modification is recorded; otherwise the message sent carries an
      // empty file name.
      if (filePath == null && previewImage == null) {
        return
      }
      this.filePath = null
      this.previewImage = null
      modified = true
      setStateModified(true)
      updateUi()
      sendPosterUpdate(true)
    }

    private fun onSliderChanged(sliderValue: Int) {
      clearError()
      // Slider 150 on the wall poster gives 1.5 m and scale 0.75; an unchanged scale sends
      // nothing, and the file name is not resent.
      val newMeters = (sliderValue.toFloat() / SLIDER_STEPS_PER_METER).coerceIn(minWidth, maxWidth)
      val newScale = if (maxWidth > 0) (newMeters / maxWidth).coerceIn(minWidth / maxWidth, 1f) else 1f
      if (scale != newScale) {
        scale = newScale
        modified = true
        setStateModified(true)
        updateUi()
        sendPosterUpdate(false)
      }
    }

    private fun sendPosterUpdate(includeFileName: Boolean) {
      // Scale and path are read before updateAndGet, whose lambda may run more than once under
      // contention.
      val currentScale = scale
      val currentFilePath = filePath
      pendingPoster.updateAndGet { previous ->
        val builder = Poster.newBuilder().setName(posterName).setScale(currentScale)
        if (includeFileName) {
          builder.fileName = StringValue.of(currentFilePath ?: "")
        }
        else if (previous != null && previous.hasFileName()) {
          builder.fileName = previous.fileName
        }
        builder.build()
      }
      posterUpdateSignal.trySend(Unit)
    }

    private fun installDropTarget(component: JComponent) {
      // The disposable is tied to dialog disposal so the drag-and-drop support is removed with the
      // dialog.
      val disposable = Disposer.newDisposable()
      onDispose {
        Disposer.dispose(disposable)
      }
      DnDSupport.createBuilder(component)
        .enableAsNativeTarget()
        .setTargetChecker { event ->
          val possible = getDroppedImageFile(event) != null
          event.setDropPossible(possible)
          // Returning true marks the event handled; whether a drop is possible is set from the
          // file check.
          true
        }
        .setDisposableParent(disposable)
        .setDropHandler { event ->
          val path = getDroppedImageFile(event) ?: return@setDropHandler
          // A drop also updates the remembered directory, like the file chooser does.
          path.parent?.toString()?.let { PropertiesComponent.getInstance().setValue(LAST_POSTER_DIRECTORY_PROPERTY, it) }
          applyImageFile(path)
        }
        .install()
    }
  }

  companion object {
    const val WALL_POSTER = "wall"
    const val TABLE_POSTER = "table"
    const val LAST_POSTER_DIRECTORY_PROPERTY = "com.android.tools.idea.streaming.camera.dialog.last.dir"
    private val SUPPORTED_EXTENSIONS = arrayOf("png", "jpg", "jpeg")

    private const val DEFAULT_WALL_MIN_WIDTH = 0.2f
    private const val DEFAULT_WALL_MAX_WIDTH = 2f
    private const val DEFAULT_TABLE_MIN_WIDTH = 0.2f
    private const val DEFAULT_TABLE_MAX_WIDTH = 1f
    private const val PREVIEW_WIDTH = 160
    private const val PREVIEW_HEIGHT = 120
    private const val SLIDER_WIDTH = 150
    const val SLIDER_STEPS_PER_METER: Int = 100
    private val PREVIEW_BACKGROUND = JBColor(0xE8EAED, 0x3C3F41)

    /**
     * Locale.US keeps a dot as the decimal separator, so 1.5 formats as "1.50 m".
     */
    private fun formatMeters(meters: Float): String = String.format(Locale.US, "%.2f m", meters)

    /**
     * Any exception yields null, which callers treat as an invalid image.
     */
    private fun readBufferedImage(path: Path): BufferedImage? {
      try {
        return Images.readImage(path)
      }
      catch (ignored: Exception) {
        return null
      }
    }

    private fun readBufferedImage(bytes: ByteArray): BufferedImage? {
      try {
        return ImageIO.read(ByteArrayInputStream(bytes))
      }
      catch (ignored: Exception) {
        return null
      }
    }

    /**
     * Scales up or down while keeping aspect ratio: 640x480 into 158x118 uses min(0.247, 0.246) =
     * 0.246.
     */
    private fun scaleToFit(image: BufferedImage, maxWidth: Int, maxHeight: Int): BufferedImage {
      if (image.width <= 0 || image.height <= 0 || maxWidth <= 0 || maxHeight <= 0) {
        return image
      }

      val scaleFactor = minOf(maxWidth.toDouble() / image.width, maxHeight.toDouble() / image.height)
      if (scaleFactor == 1.0) {
        return image
      }
      return ImageUtils.scale(image, scaleFactor)
    }

    /**
     * Accepts exactly one dropped file whose extension, compared case-insensitively, is supported
     * and which is a regular file.
     */
    internal fun getDroppedImageFile(event: DnDEvent): Path? {
      if (!FileCopyPasteUtil.isFileListFlavorAvailable(event)) {
        return null
      }

      val files = FileCopyPasteUtil.getFileListFromAttachedObject(event.attachedObject)
      if (files.size != 1) {
        return null
      }

      val file = files[0]
      val extension = file.extension.lowercase(Locale.ROOT)
      val path = file.toPath()
      return if (extension in SUPPORTED_EXTENSIONS && Files.isRegularFile(path)) path else null
    }
  }
}
