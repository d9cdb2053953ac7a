// Stand-in for the IDE's com.android.tools.idea.ddms.DeviceRenderer: a device's name in a list cell.
package com.android.tools.idea.ddms

import com.android.ddmlib.IDevice
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes

object DeviceRenderer {
  /** "<manufacturer> <model> (<serial>)", or the serial number alone when the name is unknown. */
  @JvmStatic
  fun renderDeviceName(device: IDevice, properties: DeviceNameProperties, component: SimpleColoredComponent, showSerialNumber: Boolean) {
    val name = listOfNotNull(properties.manufacturer, properties.model).joinToString(" ")
    if (name.isEmpty()) {
      component.append(device.serialNumber)
      return
    }
    component.append(name)
    component.append(" (${device.serialNumber})", SimpleTextAttributes.GRAYED_ATTRIBUTES)
  }
}
