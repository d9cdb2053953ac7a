// Stand-in for sdklib's asMap over adb device properties.
package com.android.sdklib.deviceprovisioner

import com.android.adblib.DeviceProperty

fun List<DeviceProperty>.asMap(): Map<String, String> = associate { it.name to it.value }
