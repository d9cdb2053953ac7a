/*
 * Builds the sensor tab of the car data dialog and keeps three things in agreement: its Swing
 * controls, its own state fields and the vehicle properties sent through the owner. A user edit
 * goes from a control listener into a state field and then out through one of the owner's send
 * methods. An incoming property value goes through applyPropertyValue into the same fields and
 * then onto the controls. Speed is stored in meters per second and converted to the chosen unit
 * only for display. The isSyncingControls flag is raised around programmatic control updates so
 * that listeners do not send those values back.
 */
package com.android.tools.idea.streaming.emulator.dialogs

import com.android.emulation.control.incubating.VehiclePropStatus
import com.android.emulation.control.incubating.VehiclePropValue
import com.android.tools.idea.streaming.StreamingBundle.message
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.EnumComboBoxModel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.DslComponentProperty
import com.intellij.ui.dsl.builder.LabelPosition
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.ui.dsl.listCellRenderer.textListCellRenderer
import com.intellij.ui.scale.JBUIScale.scale
import com.intellij.util.ui.JBUI
import java.awt.Dimension
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.ItemEvent
import javax.swing.ComboBoxModel
import javax.swing.JList
import javax.swing.JSlider
import javax.swing.SwingConstants
import javax.swing.UIManager
import kotlin.math.roundToInt
import org.jetbrains.annotations.VisibleForTesting

/**
 * Sensor data tab of the [CarDataDialog]: vehicle speed, gear, ignition state, parking brake,
 * night mode, and low-fuel warning.
 */
internal class CarSensorDataTab(private val owner: CarDataDialog) {

  /**
   * Each unit carries its factor to meters per second and the slider range and tick spacing used
   * while that unit is selected; the companion constants give MPH a range of -30..160 and KMH a
   * range of -50..250.
   */
  @VisibleForTesting
  internal enum class SpeedUnit(
    val toMetersPerSecond: Float,
    val minSpeed: Int,
    val maxSpeed: Int,
    val majorTickSpacing: Int,
  ) {
    MPH(MILES_PER_HOUR_TO_METERS_PER_SEC, MIN_SPEED_MPH, MAX_SPEED_MPH, MAJOR_TICK_SPACING_MPH),
    KMH(KILOMETERS_PER_HOUR_TO_METERS_PER_SEC, MIN_SPEED_KMH, MAX_SPEED_KMH, MAJOR_TICK_SPACING_KMH);

    /**
     * Resolved from the message bundle on every access; the unit combo box renderer uses it for
     * its item text.
     */
    val displayName: String
      get() =
        when (this) {
          MPH -> message("car.data.dialog.unit.mph")
          KMH -> message("car.data.dialog.unit.kmh")
        }
  }

  /**
   * Gear options supported in the Car Data dialog, with their VHAL values.
   */
  @VisibleForTesting
  internal enum class GearOption(val vhalValue: Int, val label: String) {
    /**
     * The values are distinct powers of two, and fromVhalValue matches them exactly, so an
     * incoming value that combines several bits maps to null and is ignored.
     */
    NEUTRAL(1, message("car.data.dialog.gear.neutral")),
    REVERSE(2, message("car.data.dialog.gear.reverse")),
    PARK(4, message("car.data.dialog.gear.park")),
    DRIVE(8, message("car.data.dialog.gear.drive")),
    FIRST(16, message("car.data.dialog.gear.1")),
    SECOND(32, message("car.data.dialog.gear.2")),
    THIRD(64, message("car.data.dialog.gear.3")),
    FOURTH(128, message("car.data.dialog.gear.4")),
    FIFTH(256, message("car.data.dialog.gear.5")),
    SIXTH(512, message("car.data.dialog.gear.6")),
    SEVENTH(1024, message("car.data.dialog.gear.7")),
    EIGHTH(2048, message("car.data.dialog.gear.8")),
    NINTH(4096, message("car.data.dialog.gear.9"));

    companion object {
      /**
       * Keyed by vhalValue, so a lookup costs one map access and returns null for any value not
       * listed here.
       */
      private val BY_VALUE = entries.associateBy { it.vhalValue }
      fun fromVhalValue(value: Int): GearOption? = BY_VALUE[value]
    }
  }

  /**
   * Ignition state options supported in the Car Data dialog, with their VHAL values.
   */
  @VisibleForTesting
  internal enum class IgnitionOption(val vhalValue: Int, val label: String) {
    /**
     * The values run contiguously from 0 to 5; applyPropertyValue ignores any incoming value
     * outside this set.
     */
    UNDEFINED(0, message("car.data.dialog.ignition.undefined")),
    LOCK(1, message("car.data.dialog.ignition.lock")),
    OFF(2, message("car.data.dialog.ignition.off")),
    ACC(3, message("car.data.dialog.ignition.acc")),
    ON(4, message("car.data.dialog.ignition.on")),
    START(5, message("car.data.dialog.ignition.start"));

    companion object {
      /**
       * Returns null for unknown values, which tells applyPropertyValue to leave the current
       * selection unchanged.
       */
      private val BY_VALUE = entries.associateBy { it.vhalValue }
      fun fromVhalValue(value: Int): IgnitionOption? = BY_VALUE[value]
    }
  }

  /**
   * Authoritative speed, independent of the display unit; both the slider and the text field are
   * derived from it through currentDisplaySpeed.
   */
  private var speedMetersPerSecond = 0f
  /**
   * Becomes true either when applyPropertyValue sees an available display speed property or when
   * onSpeedDisplaySupported is called, and false after a failed write; while it is true, each
   * speed send also writes the display speed.
   */
  private var speedDisplaySupported = false
  private var speedUnit: SpeedUnit = SpeedUnit.MPH

  /**
   * These values seed the controls when createPanel builds them, and applyPropertyValue updates
   * them even before any panel exists.
   */
  private var selectedGear = GearOption.PARK
  private var selectedIgnition = IgnitionOption.LOCK
  private var parkingBrakeOn = false
  private var nightModeOn = false
  private var fuelLevelLow = false

  /**
   * Set while controls are updated programmatically, so that their listeners don't send the values back.
   */
  private var isSyncingControls = false

  /**
   * These fields stay null until createPanel runs, so syncSpeedControls and applyPropertyValue
   * skip control updates while they are null.
   */
  private var speedSlider: JSlider? = null
  private var speedField: JBTextField? = null
  private var speedUnitComboBox: ComboBox<SpeedUnit>? = null
  private var gearComboBox: ComboBox<GearOption>? = null
  private var ignitionComboBox: ComboBox<IgnitionOption>? = null
  private var parkingBrakeCheckBox: JBCheckBox? = null
  private var nightModeCheckBox: JBCheckBox? = null
  private var fuelLevelLowCheckBox: JBCheckBox? = null

  fun createPanel(): DialogPanel = panel {
    // Computed once, so the slider and the text field start from the same rounded value; for
    // example, 26.822 m/s in MPH gives 60.
    val initialSpeed = currentDisplaySpeed()

    row {
      panel {
        row {
          slider(speedUnit.minSpeed, speedUnit.maxSpeed, 0, speedUnit.majorTickSpacing)
              .label(message("car.data.dialog.label.car.speed"), LabelPosition.TOP)
              .align(AlignX.FILL)
              .resizableColumn()
              .applyToComponent {
                speedSlider = this
                name = "carSpeedSlider"
                // The text field is not clamped, so a stored speed of 80 m/s gives 179 mph in the
                // field while the slider sits at 160.
                value = initialSpeed.coerceIn(speedUnit.minSpeed, speedUnit.maxSpeed)
                paintLabels = false
                paintTicks = true
                accessibleContext.accessibleName = message("car.data.dialog.accessible.car.speed")
                // Only the width is fixed (scaled for HiDPI); the height stays at the slider's own
                // preference.
                preferredSize = Dimension(scale(SLIDER_WIDTH), preferredSize.height)
                putClientProperty(DslComponentProperty.VISUAL_PADDINGS, UnscaledGaps(0, SLIDER_VISUAL_PADDING, 0, SLIDER_VISUAL_PADDING))
                // During a drag this fires for every intermediate value, and each one is stored
                // and sent; the guard skips the change events caused by syncSpeedControls.
                addChangeListener {
                  if (!isSyncingControls) {
                    setDisplaySpeedFromUi(value)
                  }
                }
              }
          cell(JBTextField(initialSpeed.toString()))
              .gap(RightGap.SMALL)
              .applyToComponent {
                speedField = this
                name = "carSpeedField"
                columns = 3
                horizontalAlignment = SwingConstants.RIGHT
                accessibleContext.accessibleName = message("car.data.dialog.accessible.car.speed")
                // Runs on Enter and on focus loss, so a value typed and then tabbed away from is
                // still committed.
                val commitSpeed = {
                  if (!isSyncingControls) {
                    val speedText = text.trim()
                    val enteredSpeed = speedText.toIntOrNull()
                    val unchangedSpeed = currentDisplaySpeed()
                    // Entering " 60" while the speed is 60 lands here, and the resync rewrites the
                    // field as "60".
                    if (enteredSpeed == unchangedSpeed) {
                      // Returning to current value clears any prior error.
                      owner.clearErrorMessage()
                      syncSpeedControls(unchangedSpeed)
                    }
                    else if (enteredSpeed == null || enteredSpeed !in speedUnit.minSpeed..speedUnit.maxSpeed) {
                      // On invalid values, show an error message and revert the text field to the unchanged value.
                      owner.showErrorMessage(message("car.data.dialog.error.speed.range", speedUnit.minSpeed, speedUnit.maxSpeed))
                      text = unchangedSpeed.toString()
                    }
                    else {
                      owner.clearErrorMessage()
                      setDisplaySpeedFromUi(enteredSpeed)
                    }
                  }
                }
                addActionListener { commitSpeed() }
                addFocusListener(object : FocusAdapter() {
                  override fun focusLost(e: FocusEvent) = commitSpeed()
                })
              }
          cell(
            FitContentComboBox(EnumComboBoxModel(SpeedUnit::class.java)).apply {
              renderer = textListCellRenderer { it?.displayName.orEmpty() }
            })
              .applyToComponent {
                speedUnitComboBox = this
                name = "carSpeedUnitComboBox"
                selectedItem = speedUnit
                accessibleContext.accessibleName = message("car.data.dialog.accessible.speed.unit")
                // Changing the unit keeps speedMetersPerSecond and only re-derives the display; 60
                // mph (26.822 m/s) becomes 97 km/h. No property is sent, and any pending error is
                // cleared because its range text applied to the old unit.
                addItemListener { event ->
                  if (!isSyncingControls && event.stateChange == ItemEvent.SELECTED) {
                    (event.item as? SpeedUnit)?.let {
                      speedUnit = it
                      owner.clearErrorMessage()
                      syncSpeedControls()
                    }
                  }
                }
              }
        }.layout(RowLayout.INDEPENDENT)
      }.align(AlignX.FILL).resizableColumn()
      // Empty cell so that the speed row, laid out on the parent grid, has a second column like
      // the gear and ignition row below it.
      cell()
    }.layout(RowLayout.PARENT_GRID)

    row {
      comboBox(EnumComboBoxModel(GearOption::class.java), textListCellRenderer { it?.label.orEmpty() })
          .label(message("car.data.dialog.label.gear"), LabelPosition.TOP)
          .align(AlignX.FILL)
          .resizableColumn()
          .applyToComponent {
            gearComboBox = this
            name = "gearComboBox"
            selectedItem = selectedGear
            setMinimumAndPreferredWidth(scale(DROPDOWN_WIDTH))
            addItemListener { event ->
              if (!isSyncingControls && event.stateChange == ItemEvent.SELECTED) {
                // A failed cast exits only this listener lambda, so unexpected items are ignored.
                onGearSelectedFromUi(event.item as? GearOption ?: return@addItemListener)
              }
            }
          }

      comboBox(EnumComboBoxModel(IgnitionOption::class.java), textListCellRenderer { it?.label.orEmpty() })
          .label(message("car.data.dialog.label.ignition.state"), LabelPosition.TOP)
          .align(AlignX.FILL)
          .resizableColumn()
          .applyToComponent {
            ignitionComboBox = this
            name = "ignitionComboBox"
            selectedItem = selectedIgnition
            setMinimumAndPreferredWidth(scale(DROPDOWN_WIDTH))
            addItemListener { event ->
              if (!isSyncingControls && event.stateChange == ItemEvent.SELECTED) {
                onIgnitionSelectedFromUi(event.item as? IgnitionOption ?: return@addItemListener)
              }
            }
          }
    }.layout(RowLayout.PARENT_GRID)

    row {
      checkBox(message("car.data.dialog.checkbox.parking.brake"))
          .applyToComponent {
            parkingBrakeCheckBox = this
            name = "parkingBrakeCheckBox"
            isSelected = parkingBrakeOn
            addActionListener {
              if (!isSyncingControls) {
                parkingBrakeOn = isSelected
                owner.clearErrorMessage()
                // Each checkbox stores its state, clears any error and sends its boolean property
                // immediately; the numeric literal is the property id that applyPropertyValue
                // matches on.
                owner.sendBooleanProperty(287310850, parkingBrakeOn) // parking brake
              }
            }
          }
      checkBox(message("car.data.dialog.checkbox.night.mode"))
          .applyToComponent {
            nightModeCheckBox = this
            name = "nightModeCheckBox"
            isSelected = nightModeOn
            addActionListener {
              if (!isSyncingControls) {
                nightModeOn = isSelected
                owner.clearErrorMessage()
                owner.sendBooleanProperty(287310855, nightModeOn) // night mode
              }
            }
          }
      checkBox(message("car.data.dialog.checkbox.fuel.level.low"))
          .applyToComponent {
            fuelLevelLowCheckBox = this
            name = "fuelLevelLowCheckBox"
            isSelected = fuelLevelLow
            addActionListener {
              if (!isSyncingControls) {
                fuelLevelLow = isSelected
                owner.clearErrorMessage()
                owner.sendBooleanProperty(287310853, fuelLevelLow) // fuel level low
              }
            }
          }
    }.layout(RowLayout.INDEPENDENT)
  }.apply {
    // Top padding is larger than the other three sides.
    border = JBUI.Borders.empty(12, 4, 4, 4)
  }

  /**
   * Its preferred width comes from the rendered items rather than the default sizing, while the
   * height stays as the superclass computes it.
   */
  private class FitContentComboBox<E>(model: ComboBoxModel<E>) : ComboBox<E>(model) {
    override fun getPreferredSize(): Dimension {
      val preferredSize = super.getPreferredSize()
      val renderer = this.renderer ?: return preferredSize
      // Falls back to a fresh list when no popup list is available, so renderer components can
      // still be measured.
      val list = (popup?.list as? JList<E>) ?: JBList()
      // Each item is rendered with the combo box font and measured; for an empty model this gives
      // 0.
      val maxTextWidth =
          (0 until model.size).maxOfOrNull { index ->
            renderer.getListCellRendererComponent(list, model.getElementAt(index), -1, false, false)
                .apply { font = this@FitContentComboBox.font }
                .preferredSize
                .width
          } ?: 0

      val comboBoxInsets = UIManager.getInsets("ComboBox.padding") ?: JBUI.emptyInsets()
      val borderInsets = getInsets()
      // Takes the larger of the two sides summed or twice the right inset; with insets of left 4
      // and right 6 this gives 12.
      val combinedHorizontalInsets = maxOf(borderInsets.left + borderInsets.right, 2 * borderInsets.right)
      // Width is the widest item text plus left padding plus the arrow area plus the horizontal
      // insets.
      val preferredWidth = maxTextWidth + comboBoxInsets.left + JBUI.CurrentTheme.Component.ARROW_AREA_WIDTH.get() +
                           combinedHorizontalInsets
      return Dimension(preferredWidth, preferredSize.height)
    }
  }

  /**
   * Rounds to the nearest whole unit; for example, 27.78 m/s / 0.2777778 gives 100 km/h.
   */
  private fun currentDisplaySpeed(): Int = (speedMetersPerSecond / speedUnit.toMetersPerSecond).roundToInt()

  /**
   * Shared commit path for the slider and the text field: clamp to the unit's range, store in
   * meters per second, refresh both controls, then send.
   */
  private fun setDisplaySpeedFromUi(displaySpeed: Int) {
    val boundedDisplaySpeed = displaySpeed.coerceIn(speedUnit.minSpeed, speedUnit.maxSpeed)
    // 60 mph is stored as 60 * 0.4470389 = 26.822 m/s.
    speedMetersPerSecond = boundedDisplaySpeed * speedUnit.toMetersPerSecond
    owner.clearErrorMessage()
    syncSpeedControls(boundedDisplaySpeed)
    sendSpeedProperties(speedMetersPerSecond)
  }

  /**
   * Sends the current speed, and also the display speed when it is supported.
   */
  private fun sendSpeedProperties(metersPerSecond: Float) {
    owner.sendFloatProperty(291504647, metersPerSecond) // current speed
    if (speedDisplaySupported) {
      // Uses the same meters-per-second value as the current speed, so both properties always
      // carry the same figure.
      owner.sendFloatProperty(291504648, metersPerSecond, isOptionalCompanion = true) // display speed
    }
  }

  /**
   * Called when the display speed property is known to be supported. Sends the current speed as display speed.
   */
  fun onSpeedDisplaySupported() {
    // Only the first call after a reset sends, so repeated notifications do not resend the display
    // speed.
    if (!speedDisplaySupported) {
      speedDisplaySupported = true
      // Send current speed as display speed.
      owner.sendFloatProperty(291504648, speedMetersPerSecond, isOptionalCompanion = true)
    }
  }

  /**
   * Called when a display speed write fails.
   */
  fun onSpeedDisplayWriteFailed() {
    // Later speed sends then skip the display speed until it is reported as supported again, and
    // the next onSpeedDisplaySupported resends it.
    speedDisplaySupported = false
  }

  private fun onGearSelectedFromUi(gear: GearOption) {
    selectedGear = gear
    owner.clearErrorMessage()
    // Selecting PARK zeroes the speed and sends it before the gear property is sent.
    if (gear == GearOption.PARK) {
      speedMetersPerSecond = 0f
      syncSpeedControls(0)
      sendSpeedProperties(0f)
    }
    owner.sendInt32Property(289408000, gear.vhalValue) // gear selection
  }

  private fun onIgnitionSelectedFromUi(ignition: IgnitionOption) {
    selectedIgnition = ignition
    owner.clearErrorMessage()
    owner.sendInt32Property(289408009, ignition.vhalValue) // ignition state
  }

  /**
   * The default argument re-derives the display from the stored speed, which is what unit changes
   * and incoming speed values need.
   */
  private fun syncSpeedControls(displaySpeed: Int = currentDisplaySpeed()) {
    // Does nothing before createPanel has built the controls.
    val slider = speedSlider ?: return
    val field = speedField ?: return
    isSyncingControls = true
    try {
      val clampedSliderValue = displaySpeed.coerceIn(speedUnit.minSpeed, speedUnit.maxSpeed)
      // Update value and range together, keeping the extent at 0.
      if (slider.minimum != speedUnit.minSpeed || slider.maximum != speedUnit.maxSpeed || slider.value != clampedSliderValue) {
        // A single model call replaces value, extent and bounds together and sends one change,
        // which the raised flag keeps away from setDisplaySpeedFromUi.
        slider.model.setRangeProperties(clampedSliderValue, 0, speedUnit.minSpeed, speedUnit.maxSpeed, false)
      }
      if (slider.majorTickSpacing != speedUnit.majorTickSpacing) {
        slider.majorTickSpacing = speedUnit.majorTickSpacing
      }
      val displayText = displaySpeed.toString()
      // Writes the text only when it differs, which keeps the field's caret and selection from
      // being reset needlessly.
      if (field.text != displayText) {
        field.text = displayText
      }
    }
    finally {
      isSyncingControls = false
    }
  }

  /**
   * Applies a value reported from the vehicle side to the state fields and controls without
   * sending anything back.
   */
  fun applyPropertyValue(propValue: VehiclePropValue) {
    // Values of a property whose status is not AVAILABLE are dropped entirely, including the
    // display speed, which would otherwise mark it as supported.
    if (propValue.status != VehiclePropStatus.AVAILABLE) {
      return
    }
    // Held for the whole update, so listeners fired by setting checkbox or combo box selections do
    // not call back into the owner.
    isSyncingControls = true
    try {
      when (propValue.prop) {
        287310850 -> { // parking brake
          // Any nonzero first int32 value means on; an empty value list leaves the field
          // unchanged.
          if (propValue.int32ValuesCount > 0) {
            parkingBrakeOn = propValue.getInt32Values(0) != 0
            parkingBrakeCheckBox?.let { if (it.isSelected != parkingBrakeOn) it.isSelected = parkingBrakeOn }
          }
        }
        287310853 -> { // fuel level low
          if (propValue.int32ValuesCount > 0) {
            fuelLevelLow = propValue.getInt32Values(0) != 0
            fuelLevelLowCheckBox?.let { if (it.isSelected != fuelLevelLow) it.isSelected = fuelLevelLow }
          }
        }
        287310855 -> { // night mode
          if (propValue.int32ValuesCount > 0) {
            nightModeOn = propValue.getInt32Values(0) != 0
            nightModeCheckBox?.let { if (it.isSelected != nightModeOn) it.isSelected = nightModeOn }
          }
        }
        289408000 -> { // gear selection
          if (propValue.int32ValuesCount > 0) {
            val gear = GearOption.fromVhalValue(propValue.getInt32Values(0))
            if (gear != null) {
              selectedGear = gear
              // The selection is set only when it differs, which avoids firing item events for a
              // value that is already shown.
              gearComboBox?.let { if (it.selectedItem != gear) it.selectedItem = gear }
            }
          }
        }
        289408009 -> { // ignition state
          if (propValue.int32ValuesCount > 0) {
            val ignition = IgnitionOption.fromVhalValue(propValue.getInt32Values(0))
            if (ignition != null) {
              selectedIgnition = ignition
              ignitionComboBox?.let { if (it.selectedItem != ignition) it.selectedItem = ignition }
            }
          }
        }
        291504647 -> { // current speed
          if (propValue.floatValuesCount > 0) {
            // The stored speed is taken as is, even if it lies outside the slider range;
            // syncSpeedControls clamps only the slider.
            speedMetersPerSecond = propValue.getFloatValues(0)
            syncSpeedControls()
          }
        }
        291504648 -> { // display speed
          // Any available value for this property marks the display speed as supported, whatever
          // the value list contains.
          speedDisplaySupported = true
        }
      }
    }
    finally {
      isSyncingControls = false
    }
  }

  companion object {
    private const val MIN_SPEED_MPH = -30
    private const val MAX_SPEED_MPH = 160
    private const val MAJOR_TICK_SPACING_MPH = 30
    private const val MIN_SPEED_KMH = -50
    private const val MAX_SPEED_KMH = 250
    private const val MAJOR_TICK_SPACING_KMH = 50

    private const val SLIDER_WIDTH = 140
    private const val SLIDER_VISUAL_PADDING = 11

    private const val DROPDOWN_WIDTH = 275

    /**
     * For example, 100 mph becomes 44.70 m/s.
     */
    private const val MILES_PER_HOUR_TO_METERS_PER_SEC = 0.4470389f
    private const val KILOMETERS_PER_HOUR_TO_METERS_PER_SEC = 0.2777778f // 1 / 3.6
  }
}
