// Stand-in for adblib's AdbDeviceFailResponseException: the device answered a request with FAIL.
package com.android.adblib

class AdbDeviceFailResponseException(val serialNumber: String, message: String) : java.io.IOException("device '$serialNumber': $message")
