/*
 * Presents device serial numbers held by a DeviceModel in a combo box, and draws each entry as
 * that device's display name by looking the serial up through the supplied function and fetching
 * its name properties.
 */
package com.android.tools.asfp.debug.attach

import com.android.ddmlib.IDevice
import com.android.tools.altlang.attach.DeviceModel
import com.android.tools.idea.ddms.DeviceNamePropertiesFetcher
import com.android.tools.idea.ddms.DeviceRenderer
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.SimpleTextAttributes
import javax.swing.JList

internal class DeviceComboView(
  serialNumberToDevice: (String) -> IDevice?,
  deviceNamePropertiesFetcher: DeviceNamePropertiesFetcher,
  val model: DeviceModel,
) : ComboBox<String>(model) {

  init {
    // The renderer is installed once here, and the lookup function and fetcher are used only when
    // a cell is painted.
    renderer = DeviceNameRenderer(serialNumberToDevice, deviceNamePropertiesFetcher)
  }

  /**
   * A renderer for rendering device names of known devices or "No Connected Devices" when a null
   * is passed.
   */
  private class DeviceNameRenderer(
    private val serialNumberToDevice: (String) -> IDevice?,
    private val deviceNamePropertiesFetcher: DeviceNamePropertiesFetcher) : ColoredListCellRenderer<String>() {

    override fun customizeCellRenderer(
      list: JList<out String>,
      value: String?,
      index: Int,
      selected: Boolean,
      hasFocus: Boolean
    ) {
      if (value == null) {
        // The Model is empty; set the renderer in "empty" mode
        append("No Connected Devices", SimpleTextAttributes.ERROR_ATTRIBUTES)
        return
      }
      // A serial with no matching device leaves the cell blank rather than showing a placeholder.
      val device = serialNumberToDevice(value) ?: return
      DeviceRenderer.renderDeviceName(
        device,
        deviceNamePropertiesFetcher.get(device),
        this,
        false
      )
    }
  }
}
