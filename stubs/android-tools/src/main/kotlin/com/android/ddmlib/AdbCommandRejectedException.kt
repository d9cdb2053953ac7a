// Stand-in for ddmlib's AdbCommandRejectedException: adb refused a command for a device.
package com.android.ddmlib

class AdbCommandRejectedException(message: String) : Exception(message)
