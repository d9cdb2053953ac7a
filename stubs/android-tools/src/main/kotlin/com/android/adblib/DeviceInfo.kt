// Stand-in for adblib's DeviceInfo.
package com.android.adblib

data class DeviceInfo(val serialNumber: String, val deviceState: DeviceState)
