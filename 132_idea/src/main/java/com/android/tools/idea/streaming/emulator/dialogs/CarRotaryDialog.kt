/*
 * Draws a rotary car controller for one emulator and turns its button presses into ADB shell
 * commands on that device. Button shapes are built in a reference space centred on the knob, and
 * CarRotaryControllerPanel.doLayout scales and moves them into each RotaryButton's own bounds,
 * which then drive hit testing and painting. Every press puts an AdbCommand into one unlimited
 * channel drained by a single coroutine started in init, so commands reach the device in the order
 * they were queued. createPanel also starts a loop that lists processes until the rotary process
 * shows up, and shows a warning row when a clean listing lacks it. Disposal cancels that loop,
 * releases held buttons and closes the channel.
 */
package com.android.tools.idea.streaming.emulator.dialogs

import com.android.adblib.AdbDeviceServices
import com.android.adblib.AdbSession
import com.android.adblib.DeviceSelector
import com.android.adblib.ShellCommandOutputElement
import com.android.adblib.shellAsLines
import com.android.tools.idea.adblib.AdbLibApplicationService
import com.android.tools.idea.adblib.AdbLibService
import com.android.tools.idea.streaming.StreamingBundle
import com.android.tools.idea.streaming.emulator.EmulatorController
import com.android.utils.throwIfCancellation
import com.intellij.icons.AllIcons
import com.intellij.ide.setToolTipText
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.JBColor
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.IconUtil
import com.intellij.util.ui.JBUI
import icons.StudioIcons
import java.awt.BasicStroke
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Point
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import java.awt.geom.AffineTransform
import java.awt.geom.Arc2D
import java.awt.geom.Area
import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D
import java.awt.geom.Point2D
import java.awt.geom.Rectangle2D
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.event.DocumentEvent
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect

/**
 * Provides car rotary controller for the given emulator.
 */
internal class CarRotaryDialog private constructor(
  emulator: EmulatorController,
  private val serviceCheckInterval: Duration,
) : AbstractExtendedControlsDialog(emulator, StreamingBundle.message("car.rotary.dialog.title", emulator.emulatorId.avdName)) {

  /**
   * The interval between the repeated ADB shell command executions
   * when a long-pressable button is held down. Valid values are in range of [MIN_LONG_PRESS_INTERVAL_MS, MAX_LONG_PRESS_INTERVAL_MS].
   *
   * Values are persisted per emulator and associated with the [EmulatorController] instance.
   */
  private var longPressIntervalMs: Int = (emulator.getUserData(LONG_PRESS_INTERVAL_KEY) ?: DEFAULT_LONG_PRESS_INTERVAL_MS)
    .coerceIn(MIN_LONG_PRESS_INTERVAL_MS, MAX_LONG_PRESS_INTERVAL_MS)
    set(value) {
      // Each assignment, including the ones made while typing in the interval field, is stored on
      // the emulator, so a later dialog for the same EmulatorController starts from it. The
      // initializer clamps the stored value into range on read.
      field = value
      emulator.putUserData(LONG_PRESS_INTERVAL_KEY, value)
    }

  /**
   * Last visibility applied to warningRow, so setWarningVisible only touches the UI when it
   * changes.
   */
  private var warningVisible = false
  /**
   * Assigned in createPanel together with warningRow; setWarningVisible checks warningRow before
   * using either.
   */
  private lateinit var dialogPanel: DialogPanel
  private lateinit var warningRow: Row
  /**
   * Assigned in createPanel; onDispose checks isInitialized because the panel may never have been
   * built.
   */
  private lateinit var controllerPanel: CarRotaryControllerPanel
  /**
   * Number of repeat commands queued or running. Only enqueueRepeatCommand raises it, from 0 to 1,
   * and the consumer's finally or a failed send lowers it, so it stays 0 or 1.
   */
  private val pendingRepeatCommands = AtomicInteger()
  // Unbounded, so that trySend doesn't fail for lack of capacity.
  private val commandChannel = Channel<AdbCommand>(Channel.UNLIMITED)
  /**
   * Polling loop from startCarRotaryServiceCheck; cancelled and cleared on dispose.
   */
  private var serviceCheckJob: Job? = null
  /**
   * Built once from the serial number and used by every shell command, including the service
   * check.
   */
  private val deviceSelector: DeviceSelector = DeviceSelector.fromSerialNumber(emulator.emulatorId.serialNumber)

  /**
   * Public entry point, using the 5-second polling interval; the private constructor takes any
   * interval.
   */
  constructor(emulator: EmulatorController) : this(emulator, SERVICE_CHECK_INTERVAL)

  init {
    // The single consumer of all commands. Ensures that commands are delivered in order to the device.
    coroutineScope.launch {
      // Iteration ends once the channel is closed in onDispose and its buffered commands have been
      // handed out.
      for (command in commandChannel) {
        try {
          // executeShellCommand logs and swallows errors other than cancellation, so one failing
          // command does not end this loop.
          executeShellCommand(command.command)
        }
        finally {
          // In finally so the counter drops even if execution fails or is cancelled; otherwise it
          // would stay at 1 and every later repeat would be dropped.
          if (command.isRepeat) {
            pendingRepeatCommands.decrementAndGet()
          }
        }
      }
    }

    onDispose {
      // Stops polling first so no warning update runs on a disposed dialog.
      serviceCheckJob?.cancel()
      serviceCheckJob = null
      // The argument is true only while connected, so "up" commands are queued only when the
      // device can still get them.
      if (::controllerPanel.isInitialized) {
        // Ensure longPressed buttons are never left locked.
        controllerPanel.releasePressedButtons(emulator.connectionState == EmulatorController.ConnectionState.CONNECTED)
      }
      // Closed after releasePressedButtons, so the release commands it just queued are already
      // buffered; a closed channel still yields buffered items to the consumer loop.
      commandChannel.close()
    }
  }

  /**
   * Worked out on each access: the project's session if a project is set and has one, else the
   * application session.
   */
  private val adbDeviceServices: AdbDeviceServices
    get() {
      val project = project
      val session: AdbSession = if (project != null) {
        AdbLibService.getSession(project) ?: AdbLibApplicationService.instance.session
      }
      else {
        AdbLibApplicationService.instance.session
      }
      return session.deviceServices
    }

  /**
   * controllerPanel must exist before the DSL wraps it in a cell. The warning row starts hidden,
   * and the service check starts only after dialogPanel and warningRow are set.
   */
  override fun createPanel(): DialogPanel {
    controllerPanel = CarRotaryControllerPanel()
    dialogPanel = panel {
      warningRow = row {
        icon(AllIcons.General.Warning).align(AlignY.TOP)
        label(StreamingBundle.message("car.rotary.dialog.warning")).applyToComponent { name = "warningLabel" }
      }.visible(false)
      row {
        cell(controllerPanel).align(Align.FILL)
      }.resizableRow()
      row(StreamingBundle.message("car.rotary.dialog.label.long.press.interval")) {
        // Limits the field to the valid range with a 50 ms step; bindIntText writes the value back
        // only when the panel is applied.
        intTextField(MIN_LONG_PRESS_INTERVAL_MS..MAX_LONG_PRESS_INTERVAL_MS, LONG_PRESS_INTERVAL_STEP_MS)
          .bindIntText(::longPressIntervalMs)
          .applyToComponent {
            name = "longPressIntervalField"
            // Apply valid values right away, without waiting for the panel to be applied.
            document.addDocumentListener(object : DocumentAdapter() {
              override fun textChanged(e: DocumentEvent) {
                // Non-numeric or out-of-range text is ignored, so typing "0" keeps the previous
                // interval rather than clamping.
                val value = text.toIntOrNull() ?: return
                if (value in MIN_LONG_PRESS_INTERVAL_MS..MAX_LONG_PRESS_INTERVAL_MS) {
                  longPressIntervalMs = value
                }
              }
            })
          }
      }.topGap(TopGap.SMALL)
    }
    // Started here, not in init, because the check may show the warning row built just above.
    startCarRotaryServiceCheck()
    return dialogPanel
  }

  private fun startCarRotaryServiceCheck() {
    // Cancels any earlier loop so a second createPanel call does not leave two loops running.
    serviceCheckJob?.cancel()
    serviceCheckJob = coroutineScope.launch {
      // Ends only when the service is found or the job is cancelled; every other outcome waits
      // serviceCheckInterval and tries again.
      while (true) {
        if (checkCarRotaryService()) {
          break
        }
        delay(serviceCheckInterval)
      }
    }
  }

  /**
   * Returns true only when a listing line contains the rotary process name. It returns false while
   * the emulator is not booted, when the exit code is not 0, when the process is missing, or on
   * any non-cancellation error. Only a listing that ends with exit code 0 but lacks the process
   * shows the warning.
   */
  private suspend fun checkCarRotaryService(): Boolean {
    try {
      val emulatorStatus = emulator.getStatus()
      if (!emulatorStatus.booted) {
        return false
      }
      var isRunning = false
      // Starts at -1, so if no ExitCode element arrives the run counts as failed and the warning
      // is left alone.
      var exitCode = -1
      adbDeviceServices.shellAsLines(deviceSelector, CHECK_ROTARY_SERVICE_COMMAND).collect(
        object : FlowCollector<ShellCommandOutputElement> {
          override suspend fun emit(it: ShellCommandOutputElement) {
            when (it) {
              is ShellCommandOutputElement.StdoutLine -> if (it.contents.contains(CAR_ROTARY_SERVICE_PROCESS)) {
                isRunning = true
              }

              is ShellCommandOutputElement.ExitCode -> exitCode = it.exitCode
              else -> {}
            }
          }
        })
      if (isRunning) {
        // UI changes are made on uiContext; the ADB call above runs in the collector's context.
        withContext(uiContext) {
          setWarningVisible(false)
        }
        return true
      }
      else if (exitCode != 0) {
        return false
      }
      else {
        withContext(uiContext) {
          setWarningVisible(true)
        }
        return false
      }
    }
    catch (e: Throwable) {
      // Rethrows cancellation so cancelling serviceCheckJob stops the loop. Other errors are
      // logged at debug level and the loop retries.
      throwIfCancellation(e)
      Logger.getInstance(CarRotaryDialog::class.java).debug("Error checking CarRotaryService status", e)
      return false
    }
  }

  private fun setWarningVisible(visible: Boolean) {
    // Does nothing when the state is unchanged or before createPanel has built the row.
    if (warningVisible != visible && ::warningRow.isInitialized) {
      warningVisible = visible
      warningRow.visible(visible)
      dialogPanel.revalidate()
      dialogPanel.repaint()

      if (visible) {
        // Grows the window to fit the warning but never shrinks it. For example, a 400x300 window
        // with a preferred size of 420x280 becomes 420x300.
        dialogWrapper?.window?.also {
          val preferredSize = it.preferredSize
          if (it.width < preferredSize.width || it.height < preferredSize.height) {
            val newWidth = it.width.coerceAtLeast(preferredSize.width)
            val newHeight = it.height.coerceAtLeast(preferredSize.height)
            it.setSize(newWidth, newHeight)
          }
        }
      }
    }
  }

  private fun enqueueCommand(command: String) {
    // The send result is ignored; with unlimited capacity, trySend fails only after the channel is
    // closed.
    commandChannel.trySend(AdbCommand(command))
  }

  /**
   * Enqueues a repeated shell command for long-pressed buttons. If a repeat command is already queued or executing on the device,
   * this request is dropped.
   */
  private fun enqueueRepeatCommand(command: String) {
    // Succeeds only when no repeat is pending. A repeat tick that comes while one is still queued
    // or running is dropped, so slow commands never pile up.
    if (pendingRepeatCommands.compareAndSet(0, 1)) {
      val result = commandChannel.trySend(AdbCommand(command, isRepeat = true))
      // If the send was not successful, reset the pending count so that later repeats are not blocked.
      if (!result.isSuccess) {
        pendingRepeatCommands.decrementAndGet()
      }
    }
  }

  /**
   * collect() with no action runs the command to completion and throws away its output.
   */
  private suspend fun executeShellCommand(command: String) {
    try {
      adbDeviceServices.shellAsLines(deviceSelector, command).collect()
    }
    catch (e: Throwable) {
      throwIfCancellation(e)
      Logger.getInstance(CarRotaryDialog::class.java).warn("Error executing shell command: $command", e)
    }
  }

  /**
   * A panel containing interactive car rotary controller buttons arranged in a layout.
   *
   * It is responsible for scaling and translating the various [RotaryButton] shapes
   * to match the current panel width and height.
   */
  inner class CarRotaryControllerPanel : JPanel(null) {

    /**
     * Kept in the order buttons are added; doLayout and releasePressedButtons walk it.
     */
    private val buttons = mutableListOf<RotaryButton>()

    init {
      // Not opaque, so only the button shapes are painted and the parent shows through between
      // them.
      isOpaque = false

      // Sector angles follow Swing's downward y axis: -PI/2 points up, PI left, 0 right and PI/2
      // down. The same angle places the icon at the middle radius of the sector.
      addRotaryButton(
        buttonName = "upButton",
        label = StreamingBundle.message("car.rotary.dialog.button.up"),
        refButtonShape = createDpadSector(-PI / 2),
        icon = StudioIcons.Emulator.TV.CHEVRON_UP,
        refIconCenter = createDpadIconCenter(-PI / 2),
        command = "cmd car_service inject-key 280",
        useActionArg = true,
      )

      addRotaryButton(
        buttonName = "leftButton",
        label = StreamingBundle.message("car.rotary.dialog.button.left"),
        refButtonShape = createDpadSector(PI),
        icon = StudioIcons.Emulator.TV.CHEVRON_LEFT,
        refIconCenter = createDpadIconCenter(PI),
        command = "cmd car_service inject-key 282",
        useActionArg = true,
      )

      // The centre button has no icon; its shape is a circle of radius 47 at the knob centre.
      addRotaryButton(
        buttonName = "centerButton",
        label = StreamingBundle.message("car.rotary.dialog.button.center"),
        refButtonShape = createCircle(CENTER_BUTTON_RADIUS),
        icon = null,
        refIconCenter = Point2D.Double(0.0, 0.0),
        command = "cmd car_service inject-key 23",
        useActionArg = true,
      )

      addRotaryButton(
        buttonName = "rightButton",
        label = StreamingBundle.message("car.rotary.dialog.button.right"),
        refButtonShape = createDpadSector(0.0),
        icon = StudioIcons.Emulator.TV.CHEVRON_RIGHT,
        refIconCenter = createDpadIconCenter(0.0),
        command = "cmd car_service inject-key 283",
        useActionArg = true,
      )

      addRotaryButton(
        buttonName = "downButton",
        label = StreamingBundle.message("car.rotary.dialog.button.down"),
        refButtonShape = createDpadSector(PI / 2),
        icon = StudioIcons.Emulator.TV.CHEVRON_DOWN,
        refIconCenter = createDpadIconCenter(PI / 2),
        command = "cmd car_service inject-key 281",
        useActionArg = true,
      )

      // The two rotation buttons send a command with no "-a" argument and are the only ones with
      // supportsLongPress, so they repeat while held.
      addRotaryButton(
        buttonName = "counterclockwiseButton",
        label = StreamingBundle.message("car.rotary.dialog.button.rotate.counterclockwise"),
        refButtonShape = createRotaryHalfRing(isLeft = true),
        refArrowShape = createRotaryArrow(isClockwise = false),
        refIconCenter = Point2D.Double(-ROTARY_ICON_RADIUS, 0.0),
        command = "cmd car_service inject-rotary",
        useActionArg = false,
        supportsLongPress = true,
      )

      addRotaryButton(
        buttonName = "clockwiseButton",
        label = StreamingBundle.message("car.rotary.dialog.button.rotate.clockwise"),
        refButtonShape = createRotaryHalfRing(isLeft = false),
        refArrowShape = createRotaryArrow(isClockwise = true),
        refIconCenter = Point2D.Double(ROTARY_ICON_RADIUS, 0.0),
        command = "cmd car_service inject-rotary -c true",
        useActionArg = false,
        supportsLongPress = true,
      )

      addRotaryButton(
        buttonName = "backButton",
        label = StreamingBundle.message("car.rotary.dialog.button.back"),
        refButtonShape = createBottomSkirtButton(isLeft = true),
        icon = StudioIcons.Emulator.TV.BACK,
        refIconCenter = Point2D.Double(-SKIRT_ICON_CENTER_X, SKIRT_ICON_CENTER_Y),
        command = "cmd car_service inject-key 4",
        useActionArg = true,
      )

      // Unlike the other key buttons, this command takes no "-a" argument, so onPressedChanged
      // sends it once on release.
      addRotaryButton(
        buttonName = "homeButton",
        label = StreamingBundle.message("car.rotary.dialog.button.home"),
        refButtonShape = createBottomSkirtButton(isLeft = false),
        icon = StudioIcons.Emulator.TV.HOME,
        refIconCenter = Point2D.Double(SKIRT_ICON_CENTER_X, SKIRT_ICON_CENTER_Y),
        command = "input keyevent 3",
        useActionArg = false,
      )
    }

    /**
     * Adds the button both to the list and to this container; with the null layout, doLayout
     * places it.
     */
    private fun addRotaryButton(
      buttonName: String,
      label: String,
      refButtonShape: Shape,
      icon: Icon? = null,
      refArrowShape: Shape? = null,
      refIconCenter: Point2D,
      command: String,
      useActionArg: Boolean,
      supportsLongPress: Boolean = false,
    ) {
      val button = RotaryButton(
          buttonName = buttonName,
          label = label,
          refButtonShape = refButtonShape,
          baseIcon = icon,
          refArrowShape = refArrowShape,
          refIconCenter = refIconCenter,
          command = command,
          useActionArg = useActionArg,
          supportsLongPress = supportsLongPress,
      )
      buttons.add(button)
      add(button)
    }

    /**
     * Forwards to each button; sendRelease decides whether buttons with an action argument still
     * queue their "up" command.
     */
    fun releasePressedButtons(sendRelease: Boolean) {
      for (button in buttons) {
        button.releaseOnDispose(sendRelease)
      }
    }

    /**
     * Reference size times the UI-scaled default scale, plus insets. At a UI scale of 1, that is
     * 308*0.65=200.2→200 by 358*0.65=232.7→233.
     */
    override fun getPreferredSize(): Dimension {
      val scale = JBUIScale.scale(DEFAULT_SCALE).toDouble()
      val i = insets
      val extraWidth = i.left + i.right
      val extraHeight = i.top + i.bottom
      val w = (REF_WIDTH * scale).roundToInt() + extraWidth
      val h = (REF_HEIGHT * scale).roundToInt() + extraHeight
      return Dimension(w, h)
    }

    /**
     * Same sum with the 0.4 minimum scale: at a UI scale of 1 it gives 123 by 143.
     */
    override fun getMinimumSize(): Dimension {
      val scale = JBUIScale.scale(MIN_SCALE).toDouble()
      val i = insets
      val extraWidth = i.left + i.right
      val extraHeight = i.top + i.bottom
      val w = (REF_WIDTH * scale).roundToInt() + extraWidth
      val h = (REF_HEIGHT * scale).roundToInt() + extraHeight
      return Dimension(w, h)
    }

    override fun doLayout() {
      val i = insets
      val contentWidth = (width - i.left - i.right).coerceAtLeast(0)
      val contentHeight = (height - i.top - i.bottom).coerceAtLeast(0)

      // Apply user scale (with DPI scaling) as large as possible on the screen,
      // but no larger than the default scale.
      val maxScale = JBUIScale.scale(DEFAULT_SCALE).toDouble()
      // Fits the reference box into the content and never goes past maxScale; the 0.1 floor keeps
      // the transforms usable when the panel is tiny. Example: content 400x300 with maxScale 0.65
      // gives min(1.30, 0.838)=0.838, capped to 0.65.
      val scale = min(contentWidth / REF_WIDTH, contentHeight / REF_HEIGHT).let { min(maxScale, it) }.coerceAtLeast(0.1)

      val knobCenterX = i.left + contentWidth / 2.0
      // The shapes span y from -150 (d-pad top) to 200 (skirt bottom), whose midpoint is 25 below
      // the knob, so moving the knob up by 25*scale centres the whole drawing vertically.
      val knobCenterY = i.top + (contentHeight / 2.0) - REF_CENTER_Y_OFFSET * scale

      for (button in buttons) {
        button.updateLayout(knobCenterX, knobCenterY, scale, maxScale)
      }
    }
  }

  /**
   * An interactive button in the car rotary controller.
   */
  inner class RotaryButton(
      buttonName: String,
      label: String,
      private val refButtonShape: Shape,
      private val baseIcon: Icon?,
      private val refArrowShape: Shape?,
      private val refIconCenter: Point2D,
      private val command: String,
      private val useActionArg: Boolean,
      private val supportsLongPress: Boolean,
  ) : JButton() {

    /**
     * Holds the reference shape only until the first updateLayout replaces it with the
     * component-local shape.
     */
    private var localButtonShape: Shape = refButtonShape
    private var localArrowShape: Shape? = refArrowShape
    /**
     * Set in updateLayout from the scale, so arrow lines thin out as the panel shrinks.
     */
    private var arrowStrokeWidth: Float = 1f
    private var iconCenterX: Double = 0.0
    private var iconCenterY: Double = 0.0
    private var scaledIcon: Icon? = baseIcon
    /**
     * The model's change listener fires for rollover, arming and other changes, so this copy makes
     * onPressedChanged act only on real press and release transitions.
     */
    private var isPressedState: Boolean = false
    /**
     * Coroutine that queues repeats while a long-press button is held; null when idle.
     */
    private var repeatJob: Job? = null

    /**
     * Icon centre in this button's own pixels, rounded.
     */
    val hitPoint: Point
      get() = Point(iconCenterX.roundToInt(), iconCenterY.roundToInt())

    init {
      name = buttonName
      setToolTipText(HtmlChunk.text(label))
      // Sets the same label as accessible name so screen readers announce the button the way the
      // tooltip describes it.
      putClientProperty("AccessibleName", label)
      isOpaque = false
      isContentAreaFilled = false
      isBorderPainted = false
      isFocusPainted = false
      isFocusable = true

      // Fires for every model change; onPressedChanged filters out anything but a change in
      // isPressed.
      model.addChangeListener {
        onPressedChanged(model.isPressed)
      }

      // Repaint to show or hide the focus highlight.
      addFocusListener(object : FocusListener {
        override fun focusGained(e: FocusEvent) {
          repaint()
        }

        override fun focusLost(e: FocusEvent) {
          repaint()
        }
      })
    }

    /**
     * Three behaviours. Buttons with useActionArg queue "-a down" on press and "-a up" on release.
     * Long-press buttons queue once on press and then repeat. All others queue once on release.
     * Example: holding clockwise with a 300 ms interval queues the command at once, then offers a
     * repeat every 300 ms until release.
     */
    private fun onPressedChanged(pressed: Boolean) {
      if (isPressedState == pressed) return
      isPressedState = pressed
      repaint()

      if (pressed) {
        if (useActionArg) {
          enqueueCommand("$command -a down")
        }
        else if (supportsLongPress) {
          enqueueCommand(command) // Execute once immediately on press
          // Start continuous repeat
          val interval = longPressIntervalMs
          repeatJob?.cancel()
          repeatJob = coroutineScope.launch {
            while (true) {
              delay(interval.milliseconds)
              // Checks the model on each tick, so the loop ends itself even if a release event is
              // missed.
              if (model.isPressed) {
                enqueueRepeatCommand(command)
              }
              else {
                break
              }
            }
          }
        }
      }
      else {
        // Release always stops repeating; long-press buttons queue nothing on release.
        repeatJob?.cancel()
        repeatJob = null
        if (useActionArg) {
          enqueueCommand("$command -a up")
        }
        else if (!supportsLongPress) {
          enqueueCommand(command) // Trigger on mouse release
        }
      }
    }

    /**
     * Clears only this class's pressed flag, not the Swing model. The "up" command is queued only
     * when requested and the button uses an action argument, so long-press buttons just stop
     * repeating.
     */
    fun releaseOnDispose(sendRelease: Boolean) {
      repeatJob?.cancel()
      repeatJob = null
      if (isPressedState) {
        isPressedState = false
        if (sendRelease && useActionArg) {
          enqueueCommand("$command -a up")
        }
      }
    }

    /**
     * Translate then scale maps a reference point p to knob centre + p*scale. Example: the centre
     * circle of radius 47 at scale 0.5 with the knob at (100,120) spans x from 76.5 to 123.5.
     */
    fun updateLayout(knobCenterX: Double, knobCenterY: Double, scale: Double, maxScale: Double) {
      val fromRefToPanel = AffineTransform.getTranslateInstance(knobCenterX, knobCenterY).apply {
        scale(scale, scale)
      }
      val buttonShapeInPanel = fromRefToPanel.createTransformedShape(refButtonShape)

      // Bounds grow by 1 pixel on each side so antialiased edges are not clipped at the component
      // border.
      val bounds = buttonShapeInPanel.bounds
      val x = bounds.x - 1
      val y = bounds.y - 1
      val width = bounds.width + 2
      val height = bounds.height + 2
      this.bounds = Rectangle(x, y, width, height)

      // Moves shapes and the icon centre by -x,-y into component coordinates, which contains and
      // paintComponent expect.
      val fromPanelToLocal = AffineTransform.getTranslateInstance(-x.toDouble(), -y.toDouble())
      localButtonShape = fromPanelToLocal.createTransformedShape(buttonShapeInPanel)
      localArrowShape = refArrowShape?.let {
        val proposedShape = fromRefToPanel.createTransformedShape(it)
        fromPanelToLocal.createTransformedShape(proposedShape)
      }

      val iconCenterInPanel = fromRefToPanel.transform(refIconCenter, null)
      this.iconCenterX = iconCenterInPanel.x - x
      this.iconCenterY = iconCenterInPanel.y - y

      // Width 1 at the default scale; for example a scale of 0.325 gives 0.5. Since scale includes
      // UI scaling, a 2x UI at full size gives 1.3/0.65 = 2.
      this.arrowStrokeWidth = (scale / DEFAULT_SCALE).toFloat()
      val relativeScale = (scale / maxScale).toFloat()
      // Icons shrink only when the panel is below its largest scale; for example scale 0.5 against
      // 0.65 draws icons at 0.769. The 0.99 cutoff skips scaling for rounding noise.
      this.scaledIcon = if (relativeScale < 0.99f) baseIcon?.let { IconUtil.scale(it, this@RotaryButton, relativeScale) } else baseIcon
    }

    /**
     * Swing uses contains to pick the component under the pointer, so where neighbouring buttons'
     * rectangles overlap, the button whose shape holds the point gets the event.
     */
    override fun contains(x: Int, y: Int): Boolean = localButtonShape.contains(x.toDouble(), y.toDouble())

    override fun paintComponent(g: Graphics) {
      // Works on a copy so rendering hints, colours, strokes and clips set here do not leak to the
      // caller's Graphics.
      val g2 = g.create() as Graphics2D
      try {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)

        g2.color = if (model.isPressed) BUTTON_PRESSED_COLOR else BUTTON_NORMAL_COLOR
        g2.fill(localButtonShape)

        if (isFocusOwner) {
          val oldClip = g2.clip
          // Clipping to the shape leaves only the inner half of the 4-pixel stroke, so the focus
          // ring stays inside the button.
          g2.clip(localButtonShape)
          g2.color = JBUI.CurrentTheme.Focus.focusColor()
          g2.stroke = BasicStroke(JBUIScale.scale(4f))
          g2.draw(localButtonShape)
          g2.clip = oldClip
        }

        val arrow = localArrowShape
        if (arrow != null) {
          g2.color = ROTARY_ARROW_COLOR
          g2.stroke = BasicStroke(arrowStrokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
          g2.draw(arrow)
        }

        scaledIcon?.let { icon ->
          val x = (iconCenterX - icon.iconWidth / 2.0).roundToInt()
          val y = (iconCenterY - icon.iconHeight / 2.0).roundToInt()
          icon.paintIcon(this, g2, x, y)
        }
      }
      finally {
        g2.dispose()
      }
    }
  }

  /**
   * isRepeat marks commands counted in pendingRepeatCommands, so the consumer knows to lower the
   * count after running them.
   */
  private class AdbCommand(val command: String, val isRepeat: Boolean = false)

  companion object {
    /**
     * Range and step of the long-press interval in milliseconds, shared by the field and the
     * stored-value clamp.
     */
    const val MIN_LONG_PRESS_INTERVAL_MS = 1
    const val DEFAULT_LONG_PRESS_INTERVAL_MS = 300
    const val LONG_PRESS_INTERVAL_STEP_MS = 50
    const val MAX_LONG_PRESS_INTERVAL_MS = 99999

    private val LONG_PRESS_INTERVAL_KEY =
        Key.create<Int>("com.android.tools.idea.streaming.emulator.dialogs.CarRotaryLongPressInterval")

    /**
     * Lists only process names; checkCarRotaryService looks for the name below as a substring of
     * each line.
     */
    const val CHECK_ROTARY_SERVICE_COMMAND = "ps -A -o NAME"
    const val CAR_ROTARY_SERVICE_PROCESS = "com.android.car.rotary"

    private val SERVICE_CHECK_INTERVAL: Duration = 5.seconds

    private val BUTTON_NORMAL_COLOR = JBColor(0xe0e0e0, 0x546e7a)
    private val BUTTON_PRESSED_COLOR = JBColor(0xc7c7c7, 0x3d5059)
    private val ROTARY_ARROW_COLOR = JBColor(0x6c707e, 0xced0d6)

    /**
     * Size of the reference drawing: 300 units of d-pad plus margin across, and the span from the
     * d-pad top to the skirt bottom plus margin down.
     */
    private const val REF_WIDTH = 308.0
    private const val REF_HEIGHT = 358.0
    private const val REF_CENTER_Y_OFFSET = 25.0

    private const val DEFAULT_SCALE = 0.65f
    private const val MIN_SCALE = 0.4f

    // Inter-button clearance gap.
    private const val GAP = 6.0
    /**
     * Each side of a split moves in by HALF_GAP, so neighbours end up a full GAP apart.
     */
    private const val HALF_GAP = GAP / 2.0

    // Center button.
    private const val CENTER_BUTTON_RADIUS = 47.0

    // Rotary half-ring buttons: inner radius is the center button radius plus the gap.
    private const val ROTARY_INNER_RADIUS = 53.0
    private const val ROTARY_OUTER_RADIUS = 97.0
    private const val ROTARY_ICON_RADIUS = 75.0
    private const val ROTARY_ARROW_HALF_ANGLE_DEGREES = 31.0
    private const val ROTARY_ARROW_WING_LENGTH = 8.7

    // D-pad buttons: inner radius is the rotary outer radius plus the gap.
    private const val DPAD_INNER_RADIUS = 103.0
    private const val DPAD_OUTER_RADIUS = 150.0
    /**
     * Middle of the d-pad ring: (150+103)/2 = 126.5.
     */
    private const val DPAD_ICON_RADIUS = (DPAD_OUTER_RADIUS + DPAD_INNER_RADIUS) / 2.0

    // Bottom skirt buttons.
    private const val SKIRT_CUTOUT_RADIUS = 156.0 // 150.0 + 6.0 gap
    /**
     * Skirt boxes reach x=±144 and run from y=60 to y=200, below the knob.
     */
    private const val SKIRT_OUTER_X = 144.0
    private const val SKIRT_TOP_Y = 60.0
    private const val SKIRT_BOTTOM_Y = 200.0
    private const val SKIRT_ICON_CENTER_X = 94.0
    private const val SKIRT_ICON_CENTER_Y = 163.0

    private fun createCircle(radius: Double): Shape =
      Ellipse2D.Double(-radius, -radius, radius * 2, radius * 2)

    /**
     * Ring between radii 53 and 97, cut by a rectangle that stops HALF_GAP short of x=0. The left
     * half keeps x from -97 to -3 and the right from 3 to 97, leaving a 6-unit gap.
     */
    private fun createRotaryHalfRing(isLeft: Boolean): Shape {
      val outer = createCircle(ROTARY_OUTER_RADIUS)
      val inner = createCircle(ROTARY_INNER_RADIUS)
      val ring = Area(outer)
      ring.subtract(Area(inner))

      val rectX = if (isLeft) -ROTARY_OUTER_RADIUS else HALF_GAP
      val rectWidth = ROTARY_OUTER_RADIUS - HALF_GAP
      val rect = Rectangle2D.Double(rectX, -ROTARY_OUTER_RADIUS, rectWidth, ROTARY_OUTER_RADIUS * 2)
      ring.intersect(Area(rect))
      return ring
    }

    /**
     * Arc of radius 75 from +31° to -31° in Arc2D's counterclockwise convention, which runs
     * clockwise on screen from upper right to lower right. The tip sits at the lower end, about
     * (64.3, 38.6) in Swing coordinates.
     */
    private fun createRotaryArrow(isClockwise: Boolean): Shape {
      // Arc plus two backward-swept arrowhead wings of length `ROTARY_ARROW_WING_LENGTH`.
      val arcShape = Arc2D.Double(
        -ROTARY_ICON_RADIUS, -ROTARY_ICON_RADIUS,
        ROTARY_ICON_RADIUS * 2, ROTARY_ICON_RADIUS * 2,
        ROTARY_ARROW_HALF_ANGLE_DEGREES, -(ROTARY_ARROW_HALF_ANGLE_DEGREES * 2), Arc2D.OPEN
      )

      val tipAngle = Math.toRadians(ROTARY_ARROW_HALF_ANGLE_DEGREES)
      val tipX = ROTARY_ICON_RADIUS * cos(tipAngle)
      val tipY = ROTARY_ICON_RADIUS * sin(tipAngle)

      // Wings point 135° and 45° back from the tip angle, making a V that opens against the
      // direction of travel.
      val angle1 = tipAngle - PI * 3 / 4
      val angle2 = tipAngle - PI / 4

      val path = Path2D.Double()
      path.append(arcShape, false)

      path.moveTo(tipX + ROTARY_ARROW_WING_LENGTH * cos(angle1), tipY + ROTARY_ARROW_WING_LENGTH * sin(angle1))
      path.lineTo(tipX, tipY)
      path.lineTo(tipX + ROTARY_ARROW_WING_LENGTH * cos(angle2), tipY + ROTARY_ARROW_WING_LENGTH * sin(angle2))

      // Mirroring across the vertical axis moves the arrow to the left half and reverses its
      // direction.
      return if (isClockwise) path else AffineTransform.getScaleInstance(-1.0, 1.0).createTransformedShape(path)
    }

    /**
     * Ring between radii 103 and 150 intersected with a 90° wedge turned to the given angle. The
     * 300-unit reach is well past the outer radius, so the wedge covers the full ring width.
     */
    private fun createDpadSector(angleRadians: Double): Shape {
      val outer = createCircle(DPAD_OUTER_RADIUS)
      val inner = createCircle(DPAD_INNER_RADIUS)
      val ring = Area(outer)
      ring.subtract(Area(inner))

      // Initial triangle (wedge) pointing right.
      // Offsetting the apex by HALF_GAP * sqrt(2) keeps each slanted side HALF_GAP away from the center,
      // which leaves a GAP between neighboring sectors.
      val apexOffset = HALF_GAP * sqrt(2.0)
      val reach = 300.0
      val wedge = Path2D.Double()
      wedge.moveTo(apexOffset, 0.0)
      wedge.lineTo(apexOffset + reach, -reach)
      wedge.lineTo(apexOffset + reach, reach)
      wedge.closePath()

      // Rotate wedge to align with cardinal directions
      val rotation = AffineTransform.getRotateInstance(angleRadians)
      // With y pointing down, positive angles rotate clockwise on screen, so PI/2 turns the
      // right-pointing wedge downward.
      val rotatedWedge = Area(rotation.createTransformedShape(wedge))

      ring.intersect(rotatedWedge)
      return ring
    }

    /**
     * Places the icon on the ring's mid radius along the sector's angle, using the same screen
     * convention as the rotation.
     */
    private fun createDpadIconCenter(angleRadians: Double): Point2D =
      Point2D.Double(
        DPAD_ICON_RADIUS * cos(angleRadians),
        DPAD_ICON_RADIUS * sin(angleRadians)
      )

    /**
     * A box from -144 to -3 (left) or 3 to 144 (right), between y=60 and y=200, minus a circle of
     * radius 156. This leaves a GAP below the d-pad and between the two skirts.
     */
    private fun createBottomSkirtButton(isLeft: Boolean): Shape {
      val boxX = if (isLeft) -SKIRT_OUTER_X else HALF_GAP
      val boxWidth = SKIRT_OUTER_X - HALF_GAP

      val box = Rectangle2D.Double(
        boxX, SKIRT_TOP_Y,
        boxWidth, SKIRT_BOTTOM_Y - SKIRT_TOP_Y
      )

      val area = Area(box)

      // Cut out the circular area around the d-pad.
      val cutoutCircle = createCircle(SKIRT_CUTOUT_RADIUS)
      area.subtract(Area(cutoutCircle))

      return area
    }
  }
}
