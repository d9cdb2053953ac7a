/*
 * Sealed set of device events, each wrapping an IDevice, so a when over DeviceChange can be
 * exhaustive without an else branch.
 */
package com.android.tools.asfp.process.impl

import com.android.ddmlib.IDevice

sealed interface DeviceChange {
    data class DeviceConnected(val device: IDevice) : DeviceChange
    data class DeviceDisconnected(val device: IDevice) : DeviceChange
    data class DeviceChanged(val device: IDevice, val changeMask: Int) : DeviceChange
}
