// Stand-in for adb's naming of emulators: an emulator on this machine listens for adb on an odd port of 5555-5585, the
// port after its console's, and adb names it "emulator-<console port>".
@file:JvmName("EmulatorSerials")
package com.android.adblib

/** The adb ports of emulators on this machine. */
internal val EMULATOR_ADB_PORTS: IntProgression = 5555..5585 step 2

/** The serial number of the device at [host]:[port]. */
internal fun serialNumberOf(host: String, port: Int): String =
  if (host == "127.0.0.1" && port in EMULATOR_ADB_PORTS) "emulator-${port - 1}" else "$host:$port"

/** The host and port of the device [serialNumber] names; null when it names none. */
internal fun addressOf(serialNumber: String): Pair<String, Int>? =
  if (serialNumber.startsWith("emulator-")) serialNumber.removePrefix("emulator-").toIntOrNull()?.let { "127.0.0.1" to it + 1 }
  else serialNumber.substringAfterLast(':').toIntOrNull()?.let { serialNumber.substringBeforeLast(':') to it }
