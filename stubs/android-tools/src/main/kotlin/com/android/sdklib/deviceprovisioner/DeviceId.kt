// Stand-in for sdklib's DeviceId.
package com.android.sdklib.deviceprovisioner

data class DeviceId(val pluginId: String, val isTemplate: Boolean, val identifier: String)
