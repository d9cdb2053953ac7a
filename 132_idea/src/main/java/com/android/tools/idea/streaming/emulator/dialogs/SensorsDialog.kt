/*
 * Builds an emulator dialog that shows and edits the temperature, proximity, light, pressure,
 * humidity and optional heart rate sensors, plus the three-axis magnetic field. Each sensor gets a
 * conflated channel from createSensorChannel. One coroutine first reads the emulator's current
 * value and applies it on the UI thread, unless the user has already edited it. Another coroutine
 * then forwards queued values to the emulator. UI edits pass through setFromUi or
 * setMagneticFieldFromUi, which clamp the value, mark the state modified, call updateUi and
 * trySend the new value. The isUpdatingUi check and a per-field flag stop programmatic refreshes
 * from being treated as new user edits.
 */
package com.android.tools.idea.streaming.emulator.dialogs

import com.android.emulator.control.ParameterValue
import com.android.emulator.control.PhysicalModelValue
import com.android.emulator.control.PhysicalModelValue.PhysicalType
import com.android.emulator.control.PhysicalModelValue.PhysicalType.HEART_RATE
import com.android.emulator.control.PhysicalModelValue.PhysicalType.HUMIDITY
import com.android.emulator.control.PhysicalModelValue.PhysicalType.LIGHT
import com.android.emulator.control.PhysicalModelValue.PhysicalType.MAGNETIC_FIELD
import com.android.emulator.control.PhysicalModelValue.PhysicalType.PRESSURE
import com.android.emulator.control.PhysicalModelValue.PhysicalType.PROXIMITY
import com.android.emulator.control.PhysicalModelValue.PhysicalType.TEMPERATURE
import com.android.tools.idea.streaming.StreamingBundle.message
import com.android.tools.idea.streaming.core.cleanNegativeZero
import com.android.tools.idea.streaming.emulator.EmulatorController
import com.android.utils.throwIfCancellation
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.DslComponentProperty
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.ui.scale.JBUIScale
import java.awt.Dimension
import java.awt.event.ActionEvent
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.util.Locale
import javax.swing.AbstractAction
import javax.swing.JLabel
import javax.swing.JTextField
import javax.swing.SwingConstants
import javax.swing.event.DocumentEvent
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Dialog controlling sensors of a virtual device.
 */
internal class SensorsDialog(emulator: EmulatorController) : AbstractExtendedControlsDialog(emulator,
    message("sensors.dialog.title", emulator.emulatorId.avdName)) {

  /**
   * Decides three things: whether the heart rate rows are built, whether the heart rate sensor
   * opens an emulator channel, and which dimension key is used.
   */
  private val hasHeartRateSensor = emulator.emulatorConfig.hasHeartRateSensor

  /**
   * Keeps the saved size of the taller layout, with the heart rate row, apart from the size of the
   * shorter one.
   */
  override val dimensionServiceKey: String
    get() = if (hasHeartRateSensor) "${super.dimensionServiceKey}.heartRate" else super.dimensionServiceKey

  /**
   * With the default 10 slider steps per unit, the slider spans -2731..1000 steps, and each arrow
   * key press moves 5 degrees, which is 50 steps.
   */
  private val temperatureSensor = SingleValueSensor(TEMPERATURE, MIN_TEMPERATURE, MAX_TEMPERATURE, unitIncrement = 5f)
  private val proximitySensor = SingleValueSensor(PROXIMITY, MIN_PROXIMITY, MAX_PROXIMITY, unitIncrement = 0.1f)
  /**
   * Uses one step per unit, so the slider spans 0..40000 steps and an arrow key press moves 400
   * steps.
   */
  private val lightSensor = SingleValueSensor(LIGHT, MIN_LIGHT, MAX_LIGHT, stepsPerUnit = 1, unitIncrement = 400f)
  private val pressureSensor = SingleValueSensor(PRESSURE, MIN_PRESSURE, MAX_PRESSURE, unitIncrement = 10f)
  private val humiditySensor = SingleValueSensor(HUMIDITY, MIN_HUMIDITY, MAX_HUMIDITY, unitIncrement = 1f)
  /**
   * When disabled, no channel is opened. Values set from the UI are then stored but never sent,
   * and initialized stays false until setFromUi runs.
   */
  private val heartRateSensor = SingleValueSensor(HEART_RATE, MIN_HEART_RATE, MAX_HEART_RATE, unitIncrement = 5f, enabled = hasHeartRateSensor)

  /**
   * Holds the x, y and z values that the north, east and vertical fields display and edit.
   */
  private var magneticField = Vec3.ZERO // Arbitrary initial value until we receive the current value from the Emulator.
  /**
   * Set only when the initial read succeeds, because a failed read never calls the callback. The
   * three fields stay disabled until this is true.
   */
  private var magneticFieldInitialized = false
  /**
   * Once the user has edited the field, a late-arriving emulator value must not overwrite the
   * edit.
   */
  private var magneticFieldModified = false
  private val magneticFieldChannel = createSensorChannel(MAGNETIC_FIELD) {
    // This code executes on the UI thread, so no synchronization is needed.
    if (!magneticFieldModified && it.dataCount >= 3) {
      // Each axis is clamped to ±1000. A reply with fewer than three data entries leaves the value
      // at zero but still marks it initialized.
      magneticField = Vec3(it.getData(0).coerceIn(MIN_MAGNETIC_FIELD, MAX_MAGNETIC_FIELD),
                           it.getData(1).coerceIn(MIN_MAGNETIC_FIELD, MAX_MAGNETIC_FIELD),
                           it.getData(2).coerceIn(MIN_MAGNETIC_FIELD, MAX_MAGNETIC_FIELD))
    }
    magneticFieldInitialized = true
  }

  /**
   * Text fields are sized to fit "40000.0", the formatted MAX_LIGHT. The width without insets
   * feeds the slider width calculation.
   */
  override fun createPanel(): DialogPanel {
    val sampleTextField = JBTextField("40000.0")
    val textFieldWidth = sampleTextField.preferredSize.width
    val textFieldPaddedWidth = textFieldWidth - sampleTextField.insets.left - sampleTextField.insets.right
    val sliderWidth = calculateSliderWidth(textFieldPaddedWidth)

    // Each sensor has a label row and a control row, and PARENT_GRID aligns both columns across
    // all rows.
    return panel {
      row {
        label(message("sensors.dialog.label.ambient.temperature"))
            .customize(UnscaledGaps(bottom = LABEL_BOTTOM_GAP, right = COLUMN_GAP))
        label(message("sensors.dialog.label.magnetic.field"))
            .customize(UnscaledGaps(bottom = LABEL_BOTTOM_GAP))
      }.layout(RowLayout.PARENT_GRID)

      row {
        createSliderPanel("temperatureSlider", "temperatureField",
                          message("sensors.dialog.label.ambient.temperature").removeSuffix(":"),
                          temperatureSensor, sliderWidth, textFieldWidth)
            .align(AlignX.FILL).resizableColumn()
            .customize(UnscaledGaps(right = COLUMN_GAP))
        // The three magnetic field cells each replace one axis by copying the current vector, so
        // the other two axes keep their values.
        panel {
          row {
            createMagneticFieldCell("magNorthField", message("sensors.dialog.accessible.magnetic.north"),
                                    textFieldWidth, { magneticField.x }) {
              setMagneticFieldFromUi(magneticField.copy(x = it))
            }
                .resizableColumn()

            createMagneticFieldCell("magEastField", message("sensors.dialog.accessible.magnetic.east"),
                                    textFieldWidth, { magneticField.y }) {
              setMagneticFieldFromUi(magneticField.copy(y = it))
            }
                .align(AlignX.CENTER).resizableColumn()

            createMagneticFieldCell("magVerticalField", message("sensors.dialog.accessible.magnetic.up"),
                                    textFieldWidth, { magneticField.z }) {
              setMagneticFieldFromUi(magneticField.copy(z = it))
            }
                .align(AlignX.RIGHT).resizableColumn()
          }
        }
            .align(AlignX.FILL).resizableColumn()
      }.layout(RowLayout.PARENT_GRID)

      row {
        label(message("sensors.dialog.label.proximity"))
            .customize(UnscaledGaps(bottom = LABEL_BOTTOM_GAP, right = COLUMN_GAP))
        label(message("sensors.dialog.label.light"))
            .customize(UnscaledGaps(bottom = LABEL_BOTTOM_GAP))
      }.layout(RowLayout.PARENT_GRID)

      row {
        createSliderPanel("proximitySlider", "proximityField",
                          message("sensors.dialog.label.proximity").removeSuffix(":"),
                          proximitySensor, sliderWidth, textFieldWidth)
            .align(AlignX.FILL).resizableColumn()
            .customize(UnscaledGaps(right = COLUMN_GAP))
        createSliderPanel("lightSlider", "lightField",
                          message("sensors.dialog.label.light").removeSuffix(":"),
                          lightSensor, sliderWidth, textFieldWidth)
            .align(AlignX.FILL).resizableColumn()
      }.layout(RowLayout.PARENT_GRID)

      row {
        label(message("sensors.dialog.label.pressure"))
            .customize(UnscaledGaps(bottom = LABEL_BOTTOM_GAP, right = COLUMN_GAP))
        label(message("sensors.dialog.label.humidity"))
            .customize(UnscaledGaps(bottom = LABEL_BOTTOM_GAP))
      }.layout(RowLayout.PARENT_GRID)

      row {
        createSliderPanel("pressureSlider", "pressureField",
                          message("sensors.dialog.label.pressure").removeSuffix(":"),
                          pressureSensor, sliderWidth, textFieldWidth)
            .align(AlignX.FILL).resizableColumn()
            .customize(UnscaledGaps(right = COLUMN_GAP))
        createSliderPanel("humiditySlider", "humidityField",
                          message("sensors.dialog.label.humidity").removeSuffix(":"),
                          humiditySensor, sliderWidth, textFieldWidth)
            .align(AlignX.FILL).resizableColumn()
      }.layout(RowLayout.PARENT_GRID)

      // The empty cell() keeps the two-column grid intact when only the heart rate control
      // occupies the row.
      if (hasHeartRateSensor) {
        row {
          label(message("sensors.dialog.label.heart.rate"))
              .customize(UnscaledGaps(bottom = LABEL_BOTTOM_GAP, right = COLUMN_GAP))
          cell()
        }.layout(RowLayout.PARENT_GRID)

        row {
          createSliderPanel("heartRateSlider", "heartRateField",
                            message("sensors.dialog.label.heart.rate").removeSuffix(":"),
                            heartRateSensor, sliderWidth, textFieldWidth)
              .align(AlignX.FILL).resizableColumn()
              .customize(UnscaledGaps(right = COLUMN_GAP))
          cell()
        }.layout(RowLayout.PARENT_GRID)
      }
    }
  }

  /**
   * Widens the slider so that a slider and its field span at least the width of the three magnetic
   * fields. At scale 1 with an inner field width of 80, minRowWidth is 3*80+32=272, and the result
   * is max(180, 272-80-16+22=198), which is 198.
   */
  private fun calculateSliderWidth(textFieldWidthWithoutInsets: Int): Int {
    val defaultGap = JBUIScale.scale(DEFAULT_HORIZONTAL_GAP)
    val sliderVisualPadding = JBUIScale.scale(2 * SLIDER_VISUAL_PADDING)

    val maxLabelWidth = listOf(
      "sensors.dialog.label.ambient.temperature",
      "sensors.dialog.label.magnetic.field",
      "sensors.dialog.label.proximity",
      "sensors.dialog.label.light",
      "sensors.dialog.label.pressure",
      "sensors.dialog.label.humidity",
      "sensors.dialog.label.heart.rate"
    ).maxOf { JLabel(message(it)).preferredSize.width }

    // The row has to fit three magnetic field text fields and the widest label.
    val minRowWidth = max(3 * textFieldWidthWithoutInsets + 2 * defaultGap, maxLabelWidth)
    return max(JBUIScale.scale(SLIDER_WIDTH), minRowWidth - textFieldWidthWithoutInsets - defaultGap + sliderVisualPadding)
  }

  /**
   * The slider works in integer steps, each equal to the value times stepsPerUnit. For proximity,
   * 0..10 becomes 0..100 steps, and the 0.1 unitIncrement becomes 1 step.
   */
  private fun Row.createSliderPanel(
      sliderName: String,
      fieldName: String,
      accessibleLabel: String,
      sensor: SingleValueSensor,
      sliderWidth: Int,
      textFieldWidth: Int): Panel =
      panel {
        val stepsPerUnit = sensor.stepsPerUnit
        val minSteps = (sensor.minValue * stepsPerUnit).roundToInt()
        val maxSteps = (sensor.maxValue * stepsPerUnit).roundToInt()
        // Raised to at least 1 so an arrow key always moves the slider, even when
        // unitIncrement*stepsPerUnit rounds to zero.
        val unitStep = (sensor.unitIncrement * stepsPerUnit).roundToInt().coerceAtLeast(1)
        row {
          slider(minSteps, maxSteps, 0, 0).accessibleName(accessibleLabel)
              .align(AlignX.FILL).resizableColumn()
              .applyToComponent {
                name = sliderName
                paintLabels = false
                paintTicks = false
                value = (sensor.value * stepsPerUnit).roundToInt().coerceIn(minSteps, maxSteps)
                isEnabled = sensor.initialized
                preferredSize = Dimension(sliderWidth, preferredSize.height)
                minimumSize = Dimension(sliderWidth, minimumSize.height)
                putClientProperty(DslComponentProperty.VISUAL_PADDINGS, UnscaledGaps(left = SLIDER_VISUAL_PADDING, right = SLIDER_VISUAL_PADDING))
                // Replaces the slider's positive and negative unit-increment actions so that arrow
                // keys move by unitStep and stay inside the range.
                actionMap.put("positiveUnitIncrement", object: AbstractAction() {
                  override fun actionPerformed(e: ActionEvent) {
                    value = (value + unitStep).coerceIn(minSteps, maxSteps)
                  }
                })
                actionMap.put("negativeUnitIncrement", object: AbstractAction() {
                  override fun actionPerformed(e: ActionEvent) {
                    value = (value - unitStep).coerceIn(minSteps, maxSteps)
                  }
                })
                // Ignored during isUpdatingUi so that values set by the updater are not sent back
                // as edits. Steps convert back to a value: step 37 at 10 steps per unit gives 3.7.
                addChangeListener {
                  if (!isUpdatingUi()) {
                    val newVal = (value.toFloat() / stepsPerUnit).coerceIn(sensor.minValue, sensor.maxValue)
                    sensor.setFromUi(newVal)
                  }
                }
                registerUiUpdater {
                  isEnabled = sensor.initialized
                  val targetStep = (sensor.value * stepsPerUnit).roundToInt().coerceIn(minSteps, maxSteps)
                  // The value is compared before it is set, which avoids a change event when the
                  // slider already matches.
                  if (value != targetStep) value = targetStep
                }
              }
          // The text field shares the sensor's range and state with the slider, so an edit in one
          // is reflected in the other through the updaters.
          textField().accessibleName(accessibleLabel)
              .applyToComponent {
                configureNumericField(
                  field = this,
                  fieldName = fieldName,
                  textFieldWidth = textFieldWidth,
                  minVal = sensor.minValue,
                  maxVal = sensor.maxValue,
                  isInitialized = { sensor.initialized },
                  getter = { sensor.value },
                  setter = { newVal -> sensor.setFromUi(newVal) }
                )
              }
        }
      }

  /**
   * All three magnetic cells share magneticFieldInitialized and the ±1000 range. Only their getter
   * and setter differ.
   */
  private fun Row.createMagneticFieldCell(
      fieldName: String,
      accessibleName: String,
      textFieldWidth: Int,
      getter: () -> Float,
      setter: (Float) -> Unit): Cell<JBTextField> =
      textField().accessibleName(accessibleName)
          .applyToComponent {
            configureNumericField(
              field = this,
              fieldName = fieldName,
              textFieldWidth = textFieldWidth,
              minVal = MIN_MAGNETIC_FIELD,
              maxVal = MAX_MAGNETIC_FIELD,
              isInitialized = { magneticFieldInitialized },
              getter = getter,
              setter = setter
            )
          }

  /**
   * Wires two commit paths. While the user types, each parseable in-range value is applied at
   * once. On Enter or focus loss, commitText clamps the value, rounds it to one decimal and
   * rewrites the text in canonical form.
   */
  private fun configureNumericField(
      field: JTextField,
      fieldName: String,
      textFieldWidth: Int,
      minVal: Float,
      maxVal: Float,
      isInitialized: () -> Boolean,
      getter: () -> Float,
      setter: (Float) -> Unit
  ) {
    field.name = fieldName
    field.horizontalAlignment = SwingConstants.RIGHT
    field.columns = 0
    field.preferredSize = Dimension(textFieldWidth, field.preferredSize.height)
    field.minimumSize = Dimension(textFieldWidth, field.minimumSize.height)
    val initialized = isInitialized()
    // Until the sensor's state is loaded, the field is empty and disabled.
    field.text = if (initialized) formatSensorValue(getter()) else ""
    field.isEnabled = initialized

    // True while this field is pushing a value, so that its own listeners and updater do not
    // rewrite the text being typed.
    var updatingFromThisField = false
    
    field.document.addDocumentListener(object: DocumentAdapter() {
      override fun textChanged(e: DocumentEvent) {
        if (isUpdatingUi() || updatingFromThisField) return
        // Partial input such as "-" fails to parse and is ignored until the text is committed.
        val newVal = field.text.trim().toFloatOrNull() ?: return
        // Out-of-range text, such as 5000 for the magnetic field, is ignored while typing and is
        // clamped only on commit.
        if (newVal !in minVal..maxVal) return
        updatingFromThisField = true
        try {
          setter(newVal)
        }
        finally {
          updatingFromThisField = false
        }
      }
    })

    fun commitText() {
      if (isUpdatingUi() || updatingFromThisField) return
      updatingFromThisField = true
      try {
        val newVal = field.text.trim().toFloatOrNull()
        // This rejects "Infinity" and NaN, because a comparison with NaN is false. Such text falls
        // through to the reset below.
        if (newVal != null && newVal.absoluteValue <= Float.MAX_VALUE) {
          val coercedVal = newVal.coerceIn(minVal, maxVal)
          val formatted = formatSensorValue(coercedVal)
          // The value is round-tripped through the formatted text, so the stored value matches
          // what is shown. For example, "21.27" becomes "21.3" and is stored as 21.3, and "45000"
          // for light becomes 40000.0.
          setter(formatted.toFloat().coerceIn(minVal, maxVal))
        }
        // The text is always rewritten from the stored value, so unparseable text such as "abc"
        // reverts to the current value.
        val currentStr = formatSensorValue(getter())
        if (field.text != currentStr) {
          field.text = currentStr
        }
      }
      finally {
        updatingFromThisField = false
      }
    }

    field.addActionListener { commitText() }
    field.addFocusListener(object: FocusAdapter() {
      override fun focusLost(e: FocusEvent) {
        commitText()
      }
    })

    // The updater tracks enablement and rewrites the text from the getter, except while this field
    // is the source of the change.
    registerUiUpdater {
      val initialized = isInitialized()
      field.isEnabled = initialized
      if (initialized && !updatingFromThisField) {
        val expectedStr = formatSensorValue(getter())
        if (field.text != expectedStr) {
          field.text = expectedStr
        }
      }
    }
  }

  /**
   * Clamps each axis, does nothing if the vector is unchanged, and otherwise sends all three axes
   * as one three-entry value.
   */
  private fun setMagneticFieldFromUi(value: Vec3) {
    val magneticField = Vec3(value.x.coerceIn(MIN_MAGNETIC_FIELD, MAX_MAGNETIC_FIELD),
                             value.y.coerceIn(MIN_MAGNETIC_FIELD, MAX_MAGNETIC_FIELD),
                             value.z.coerceIn(MIN_MAGNETIC_FIELD, MAX_MAGNETIC_FIELD))
    if (this.magneticField != magneticField) {
      clearError()
      this.magneticField = magneticField
      magneticFieldModified = true
      isStateModified = true
      updateUi()
      val value = ParameterValue.newBuilder()
          .addData(magneticField.x)
          .addData(magneticField.y)
          .addData(magneticField.z)
          .build()
      magneticFieldChannel.trySend(value)
    }
  }

  /**
   * The conflated channel keeps only the newest unsent value, so a fast slider drag does not queue
   * stale updates. Writes start only after initialState finishes, which puts the read before any
   * write.
   */
  private fun createSensorChannel(type: PhysicalType, onStateLoaded: (ParameterValue) -> Unit): SendChannel<ParameterValue> {
    val channel = Channel<ParameterValue>(Channel.CONFLATED)

    val initialState = coroutineScope.launch {
      try {
        val state = emulator.getPhysicalModel(type)
        withContext(uiContext) {
          onStateLoaded(state)
          updateUi()
        }
      }
      catch (e: Exception) {
        // Lets cancellation, such as cancellation from onDispose, pass through instead of being
        // shown as an error.
        throwIfCancellation(e)
        withContext(uiContext) {
          showError(e.message ?: e.javaClass.simpleName)
        }
      }
    }

    // Closing the channel ends the for loop in the writer coroutine. Cancelling initialState stops
    // a pending read.
    onDispose {
      initialState.cancel()
      channel.close()
    }

    coroutineScope.launch {
      initialState.join()
      for (value in channel) {
        try {
          emulator.setPhysicalModel(PhysicalModelValue.newBuilder().setTarget(type).setValue(value).build())
        }
        catch (e: Exception) {
          // Write failures are dropped without a message, and the loop continues with the next
          // queued value.
          throwIfCancellation(e)
        }
      }
    }

    return channel
  }

  /**
   * Holds one float sensor's value and load state and owns its emulator channel. Both the slider
   * and the text field read and write through this object.
   */
  private inner class SingleValueSensor(
      val type: PhysicalType,
      val minValue: Float,
      val maxValue: Float,
      val stepsPerUnit: Int = SLIDER_STEPS_PER_UNIT,
      val unitIncrement: Float = 1f,
      enabled: Boolean = true
  ) {
    var value = 0f
      private set
    var initialized = false
      private set
    private var modified = false
    /**
     * Null when the sensor is disabled, so setFromUi updates only local state.
     */
    private val channel = if (enabled) {
      // Accessed only on the UI thread.
      createSensorChannel(type) {
        // An edit made before the initial read completes takes precedence over the emulator's
        // value.
        if (!modified && it.dataCount >= 1) {
          value = it.getData(0).coerceIn(minValue, maxValue)
        }
        // Marked initialized even when the reply has no data, which enables the controls at the
        // default value.
        initialized = true
      }
    }
    else {
      null
    }

    fun setFromUi(newValue: Float) {
      val coercedValue = newValue.coerceIn(minValue, maxValue)
      // The initialized check ensures that a first value equal to the default 0 is still applied
      // and sent.
      if (initialized && this.value == coercedValue) return
      clearError()
      this.value = coercedValue
      initialized = true
      modified = true
      isStateModified = true
      updateUi()
      channel?.apply {
        val value = ParameterValue.newBuilder().addData(coercedValue).build()
        trySend(value)
      }
    }
  }

  companion object {
    private const val SLIDER_WIDTH = 180
    private const val SLIDER_VISUAL_PADDING = 11
    private const val DEFAULT_HORIZONTAL_GAP = 16
    private const val COLUMN_GAP = 30
    private const val LABEL_BOTTOM_GAP = 4
    /**
     * Gives sliders a resolution of 0.1 unless a sensor overrides stepsPerUnit.
     */
    const val SLIDER_STEPS_PER_UNIT = 10
    const val MIN_TEMPERATURE = -273.1f
    const val MAX_TEMPERATURE = 100f
    const val MIN_MAGNETIC_FIELD = -1000f
    const val MAX_MAGNETIC_FIELD = 1000f
    const val MIN_PROXIMITY = 0f
    const val MAX_PROXIMITY = 10f
    const val MIN_LIGHT = 0f
    const val MAX_LIGHT = 40000f
    const val MIN_PRESSURE = 0f
    const val MAX_PRESSURE = 1100f
    const val MIN_HUMIDITY = 0f
    const val MAX_HUMIDITY = 100f
    const val MIN_HEART_RATE = 0f
    const val MAX_HEART_RATE = 500f

    /**
     * Locale.ROOT always uses "." as the decimal separator, so commitText can parse the text back
     * with toFloat whatever the default locale is.
     */
    private fun formatSensorValue(value: Float): String {
      val text = "%.1f".format(Locale.ROOT, value)
      return cleanNegativeZero(text)
    }
  }
}
