/*
 * Serves as a Swing combo box model over device serial numbers, with the current selection held in
 * a PropertyGraph property. A preferred serial number is loaded from and saved to
 * PropertiesComponent, and it steers the selection whenever the device list changes. Device
 * details (root, online, JDWP, debuggable) are mirrored into observable properties, but only for
 * the selected device. Every change goes through SingleFireScope, so however many changes nest,
 * listeners get one contentsChanged event when the outermost scope closes.
 */
package com.android.tools.altlang.attach

import com.android.ddmlib.IDevice.DeviceState
import com.android.tools.altlang.attach.process.impl.DeviceProperties
import com.android.tools.altlang.attach.process.impl.DeviceProperty
import com.android.tools.altlang.attach.process.impl.MONITOR_DEVICE_IS_ROOT
import com.android.tools.altlang.attach.process.impl.MONITOR_DEVICE_ONLINE
import com.android.tools.altlang.attach.process.impl.MONITOR_JDWP_ENABLED
import com.android.tools.altlang.attach.process.impl.MONITOR_RO_DEBUGGABLE
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import javax.swing.ComboBoxModel
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

/** Bundles a combo box model with a few properties that describe the selected device. **/
class DeviceModel(
  val log: Logger,
  private val propertyGraph: PropertyGraph,
) : ComboBoxModel<String> {

  private var allDevices: List<String> = listOf()
  private val listeners: MutableSet<ListDataListener> = mutableSetOf()
  /**
   * Depth of currently open SingleFireScope instances; fireContentsChanged requires it to be above
   * zero.
   */
  private var singleFireScopeRefCount: Int = 0
  /**
   * Set by fireContentsChanged inside a scope, then cleared once the outermost scope has notified
   * listeners.
   */
  private var fireChangesLater: Boolean = false
  /**
   * Links each mirrored property to the DeviceProperty it reads. It is declared before the
   * properties below because their initializers fill it through createDeviceProperty.
   */
  private val deviceProperties: MutableMap<GraphProperty<*>, DeviceProperty<*>> = mutableMapOf()

  val preferredDeviceSerialNumber: GraphProperty<String> = propertyGraph.property("")
  val selectedDevice: GraphProperty<String?> = propertyGraph.property(null)

  val isDeviceRooted: GraphProperty<Boolean> = createDeviceProperty(MONITOR_DEVICE_IS_ROOT)
  val isDeviceOnline: GraphProperty<Boolean> = createDeviceProperty(MONITOR_DEVICE_ONLINE)
  val jdwpEnabled: GraphProperty<String> = createDeviceProperty(MONITOR_JDWP_ENABLED)
  val roDebuggable: GraphProperty<String> = createDeviceProperty(MONITOR_RO_DEBUGGABLE)

  init {
    // A preferred serial that is in the list becomes the selection; otherwise the current
    // selection is set again, which changes nothing. Example: with devices A and B and A selected,
    // preferring B selects B, while preferring C leaves A.
    preferredDeviceSerialNumber.afterChange { serialNumber ->
      val newDevice: Any? = allDevices.singleOrNull { it == serialNumber } ?: selectedItem
      setSelectedItem(newDevice)
    }
    // Each selection change queues one contentsChanged event. The scope satisfies
    // fireContentsChanged's precondition and delays the event while an outer scope is open.
    selectedDevice.afterChange {
      SingleFireScope().use {
        fireContentsChanged()
      }
    }
  }

  fun load(properties: PropertiesComponent) {
    // A missing stored value becomes "", which decideSelectedDevice treats as no preference.
    setIfDifferent(preferredDeviceSerialNumber, AttachPersistenceKeys.DEVICE.getValue(properties) ?: "")
  }

  fun save(properties: PropertiesComponent) {
    AttachPersistenceKeys.DEVICE.setValue(properties, preferredDeviceSerialNumber.get())
  }

  /** Updates the list of available devices. */
  fun setDevices(devices: List<String>) {
    if (devices == allDevices) {
      // Exact same list was set
      return
    }
    // A list that is only reordered is ignored, so getElementAt keeps the old order. Example:
    // setting [B, A] after [A, B] has no effect.
    if (devices.toSet() == allDevices.toSet()) {
      // List with exactly the same elements was set
      return
    }
    // decideSelectedDevice may change selectedDevice, and that change opens a nested scope; the
    // outer scope merges both into a single event.
    SingleFireScope().use {
      log.info("Update device combo")
      allDevices = devices
      decideSelectedDevice()
      fireContentsChanged()
    }
  }

  fun setDevicesAndSelect(devices: List<String>, serialNumber: String?) {
    // The outer scope makes replacing the list and selecting the device notify listeners once. A
    // serial number not in the list leaves the choice to setDevices.
    SingleFireScope().use {
      setDevices(devices)
      if (devices.contains(serialNumber)) {
        setSelectedItem(serialNumber)
      }
    }
  }

  internal fun deviceChanged(device: String, properties: DeviceProperties) {
    // Updates for any device other than the selected one are dropped.
    if (device != selectedDevice.get()) {
      return
    }
    for ((graphProperty, deviceProperty) in deviceProperties) {
      // The value's runtime type picks the cast. Any other type throws, with the property in the
      // message.
      when (val v = properties.getOrDefault(deviceProperty)) {
        is String -> setIfDifferent(graphProperty as GraphProperty<String>, v)
        is Boolean -> setIfDifferent(graphProperty as GraphProperty<Boolean>, v)
        is DeviceState -> setIfDifferent(graphProperty as GraphProperty<DeviceState>, v)
        else -> throw IllegalStateException(deviceProperty.toString())
      }
    }
  }

  private fun <T : Any> createDeviceProperty(deviceProperty: DeviceProperty<T>): GraphProperty<T> {
    val property = propertyGraph.property(deviceProperty.default)
    property.afterChange { log.info("${deviceProperty.key} changed: $it") }
    deviceProperties[property] = deviceProperty
    return property
  }

  private fun decideSelectedDevice() {
    // When the list of devices changes, decide what should be selected in the combo
    val selected = selectedDevice.get()
    // contains(null) is false, so a null selection falls through to the cases below.
    if (allDevices.contains(selected)) {
      // Currently selected is still in list
      return
    }
    if (allDevices.isEmpty() && selected != null) {
      setSelectedItem(null)
      return
    }
    if (allDevices.isNotEmpty()) {
      // Select the device that is marked as preferred, or else the lowest serial number
      val preferred: String? = allDevices.singleOrNull {
        it == preferredDeviceSerialNumber.get()
      }
      if (preferred != null) {
        setSelectedItem(preferred)
      }
      else {
        // Selected device is not available anymore. Select another one
        val nextTarget: String = allDevices.minByOrNull { it }!!
        setSelectedItem(nextTarget)
        if (preferredDeviceSerialNumber.get().isEmpty()) {
          // There was no preferred serial number set -> use the new selection. A preferred
          // serial number that is already set is kept.
          setIfDifferent(preferredDeviceSerialNumber, nextTarget)
        }
      }
    }
  }

  override fun getSize(): Int = allDevices.size

  override fun getElementAt(index: Int): String = allDevices[index]

  override fun addListDataListener(l: ListDataListener) {
    listeners.add(l)
  }

  override fun removeListDataListener(l: ListDataListener) {
    listeners.remove(l)
  }

  override fun setSelectedItem(anItem: Any?) {
    SingleFireScope().use {
      // Any item that is not a String clears the selection.
      setIfDifferent(selectedDevice, anItem as? String)
    }
  }

  override fun getSelectedItem(): String? {
    // Swing reads the selection here, so an invalid selection is corrected on every read.
    decideSelectedDevice()
    return selectedDevice.get()
  }

  private fun fireContentsChanged() {
    // Throws when called outside any SingleFireScope.
    check(singleFireScopeRefCount != 0) { "Expected SingleFireScope" }
    fireChangesLater = true
  }

  /**
   * AutoCloseable that postpones the firing of a
   * [ListDataListener.contentsChanged] event until the outermost scope is closed.
   */
  private inner class SingleFireScope : AutoCloseable {
    init {
      singleFireScopeRefCount++
    }
    override fun close() {
      singleFireScopeRefCount--
      if (singleFireScopeRefCount == 0 && fireChangesLater) {
        listeners.forEach {
          // Each event spans indices 0 through the current size.
          it.contentsChanged(ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, size))
        }
        fireChangesLater = false
      }
    }
  }
}
