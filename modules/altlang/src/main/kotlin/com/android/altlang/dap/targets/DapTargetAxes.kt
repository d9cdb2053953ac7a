package com.android.altlang.dap.targets

/** The axis values a device contributes to a target selection (the keys the target providers read). */
object DapTargetAxes {
  const val ABI = "abi"
  const val API_LEVEL = "apiLevel"
  const val DEVICE_ID = "deviceId"

  fun deviceAxes(abi: String, apiLevel: Int?, deviceSerial: String): Map<String, String> =
    buildMap {
      put(ABI, abi)
      apiLevel?.let { put(API_LEVEL, it.toString()) }
      put(DEVICE_ID, deviceSerial)
    }
}
