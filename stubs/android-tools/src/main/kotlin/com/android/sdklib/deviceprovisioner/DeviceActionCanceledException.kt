// Stand-in for sdklib's DeviceActionCanceledException: an action that did not complete.
package com.android.sdklib.deviceprovisioner

class DeviceActionCanceledException(message: String) : Exception(message)
