/*
 * A combo box whose items are device serial numbers held by a DeviceModel. The renderer turns each
 * serial back into a device with the supplied function and draws its name from the fetched
 * properties. An item whose serial no longer maps to a device is drawn as an empty cell.
 */
package com.android.tools.altlang.attach

import com.android.ddmlib.IDevice
import com.android.tools.idea.ddms.DeviceNamePropertiesFetcher
import com.android.tools.idea.ddms.DeviceRenderer
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.SimpleTextAttributes
import javax.swing.JList

/**
 * Combo box of device serial numbers, rendered as device names.
 */
class DeviceComboView(
        serialNumberToDevice: (String) -> IDevice?,
        deviceNamePropertiesFetcher: DeviceNamePropertiesFetcher,
        private val model: DeviceModel,
) : ComboBox<String>(model) {

    init {
        renderer = DeviceNameRenderer(serialNumberToDevice, deviceNamePropertiesFetcher)
    }

    /**
     * The cast relies on the DeviceModel passed to the ComboBox constructor still being the
     * installed model.
     */
    override fun getModel(): DeviceModel = super.getModel() as DeviceModel

    private class DeviceNameRenderer(
            private val serialNumberToDevice: (String) -> IDevice?,
            private val deviceNamePropertiesFetcher: DeviceNamePropertiesFetcher,
    ) : ColoredListCellRenderer<String>() {
        override fun customizeCellRenderer(
                list: JList<out String>,
                value: String?,
                index: Int,
                selected: Boolean,
                hasFocus: Boolean,
        ) {
            // A null value, such as when nothing is selected, is drawn as the error text instead
            // of a device.
            if (value == null) {
                append("No Connected Devices", SimpleTextAttributes.ERROR_ATTRIBUTES)
            } else {
                // If the serial no longer maps to a device, the function returns early and the
                // cell stays blank rather than showing the raw serial.
                val device = serialNumberToDevice(value) ?: return
                DeviceRenderer.renderDeviceName(device, deviceNamePropertiesFetcher[device], this, false)
            }
        }
    }
}
