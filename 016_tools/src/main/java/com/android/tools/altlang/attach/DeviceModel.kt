/*
 * Backs a Swing combo box of device serials and copies the selected device's monitored values into
 * observable graph properties. setDevices replaces the list and re-decides the selection,
 * preferring the saved preferred serial, else the smallest serial. fireContentsChanged only sets a
 * flag inside a SingleFireScope; one CONTENTS_CHANGED event reaches listeners when the outermost
 * scope closes, so nested changes collapse into one event. load and save persist the preferred
 * serial through PropertiesComponent.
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

class DeviceModel(val log: Logger, private val propertyGraph: PropertyGraph): ComboBoxModel<String> {
  private var allDevices: List<String> = listOf()

  // Must be initialized before the device properties below register themselves in it
  private val deviceProperties = mutableMapOf<GraphProperty<Any?>, DeviceProperty<Any?>>()

  val preferredDeviceSerialNumber = propertyGraph.property<String>("")
  val selectedDevice = propertyGraph.property<String?>(null)

  val isDeviceRooted = createDeviceProperty(MONITOR_DEVICE_IS_ROOT)
  val isDeviceOnline = createDeviceProperty(MONITOR_DEVICE_ONLINE)
  val jdwpEnabled = createDeviceProperty(MONITOR_JDWP_ENABLED)
  val roDebuggable = createDeviceProperty(MONITOR_RO_DEBUGGABLE)

  init {
    // A new preferred serial is selected only if it is in the current list; otherwise the current
    // selection is set again.
    preferredDeviceSerialNumber.afterChange { serial ->
      setSelectedItem(allDevices.singleOrNull { it == serial } ?: selectedItem)
    }

    selectedDevice.afterChange {
      // fireContentsChanged fails outside a scope, so this opens one; inside setSelectedItem's
      // scope the event still fires only once.
      SingleFireScope(this).use {
        fireContentsChanged()
      }
    }
  }

  fun load(properties: PropertiesComponent) {
    preferredDeviceSerialNumber.setIfDifferent(properties.getValue(DEBUGGABLE_DEVICE_PROPERTY) ?: "")
  }

  fun save(properties: PropertiesComponent) {
    properties.setValue(DEBUGGABLE_DEVICE_PROPERTY, preferredDeviceSerialNumber.get())
  }

  fun setDevices(devices: List<String>) {
    if (devices == allDevices) {
      return
    }

    // The same serials in another order, such as [b, a] after [a, b], leave the list and selection
    // as they are.
    if (devices.toSet() == allDevices.toSet()) {
      return
    }

    SingleFireScope(this).use {
      log.info("Update device combo")
      allDevices = devices

      decideSelectedDevice()
      fireContentsChanged()
    }
  }

  internal fun deviceChanged(device: String, properties: DeviceProperties) {
    // Updates for any device but the selected one are dropped.
    if (device != selectedDevice.get()) {
      // Not interested
      return
    }

    for ((property, deviceProperty) in deviceProperties) {
      // Dispatching by runtime type lets setIfDifferent compare typed values; any other type
      // throws.
      when (val value = properties.getOrDefault(deviceProperty)) {
        is String -> property.setIfDifferent(value)
        is Boolean -> property.setIfDifferent(value)
        is DeviceState -> property.setIfDifferent(value)
        else -> error(deviceProperty)
      }
    }
  }

  private fun <T: Any?> createDeviceProperty(deviceProperty: DeviceProperty<T>): GraphProperty<T> {
    return propertyGraph.property(deviceProperty.default).apply {
      afterChange { log.info("${deviceProperty.key} changed: $it")}
      deviceProperties[this as GraphProperty<Any?>] = deviceProperty as DeviceProperty<Any?>
    }
  }

  /**
   * A selection still in the list is kept and an empty list clears it. Otherwise the preferred
   * serial wins, else the smallest: [emu2, emu1] with no preferred selects emu1 and stores it as
   * preferred.
   */
  private fun decideSelectedDevice() {
    val selected = selectedDevice.get()
    if (selected in allDevices) {
      return
    }

    if (allDevices.isEmpty() && selected != null) {
      selectedItem = null
      return
    }

    if (allDevices.isNotEmpty()) {
      val foundPreferred = allDevices.singleOrNull { it == preferredDeviceSerialNumber.get() }
      if (foundPreferred != null) {
        selectedItem = foundPreferred
        return
      }

      // The list is non-empty here, so minOrNull cannot return null.
      val newSelected = allDevices.minOrNull()!!
      selectedItem = newSelected

      if (preferredDeviceSerialNumber.get().isEmpty()) {
        preferredDeviceSerialNumber.setIfDifferent(newSelected)
      }

      return
    }
  }

  override fun getSize(): Int {
    return allDevices.size
  }

  override fun getElementAt(index: Int): String {
    return allDevices[index]
  }

  private val listeners = mutableSetOf<ListDataListener>()
  private var singleFireScopeRefCount = 0
  private var fireChangesLater = false

  override fun addListDataListener(l: ListDataListener) {
    listeners.add(l)
  }

  override fun removeListDataListener(l: ListDataListener) {
    listeners.remove(l)
  }

  override fun setSelectedItem(anItem: Any?) {
    SingleFireScope(this).use {
      selectedDevice.setIfDifferent(anItem as? String)
    }
  }

  override fun getSelectedItem(): String? {
    // A stale selection is corrected before it is returned, so reading can change the selection.
    decideSelectedDevice()
    return selectedDevice.get()
  }

  private fun fireContentsChanged() {
    // Changes must be made inside a SingleFireScope so that they are batched.
    check(singleFireScopeRefCount != 0) { "Expected SingleFireScope"}
    fireChangesLater = true
  }

  private class SingleFireScope(private val model: DeviceModel) : AutoCloseable {
    init {
      model.singleFireScopeRefCount++
    }

    override fun close() {
      model.singleFireScopeRefCount--
      if (model.singleFireScopeRefCount == 0 && model.fireChangesLater) {
        model.listeners.forEach {
          it.contentsChanged(ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, model.size))
        }
        model.fireChangesLater = false
      }
    }
  }

  companion object {
    private const val DEBUGGABLE_DEVICE_PROPERTY = "asfp.attach.device"
  }
}
