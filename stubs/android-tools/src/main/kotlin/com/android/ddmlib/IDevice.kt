// Stand-in for ddmlib's IDevice: a device adb reaches, by serial number, with the ABIs it runs.
package com.android.ddmlib

interface IDevice {
  val serialNumber: String

  val abis: List<String>

  /** The Android version it runs (`ro.build.version.sdk`). */
  val version: com.android.sdklib.AndroidVersion

  /** Whether adb runs as root on it. */
  val isRoot: Boolean

  /** The system property [name], or null when it is unset. */
  fun getProperty(name: String): String?

  /** Runs [command] in the device's shell and hands its output to [receiver]. */
  fun executeShellCommand(command: String, receiver: IShellOutputReceiver, maxTimeToOutputResponse: Long, maxTimeUnits: java.util.concurrent.TimeUnit) {
    throw UnsupportedOperationException("no shell on $serialNumber")
  }

  /** [executeShellCommand] with ddmlib's default wait of 5 seconds for output. */
  fun executeShellCommand(command: String, receiver: IShellOutputReceiver) =
    executeShellCommand(command, receiver, 5, java.util.concurrent.TimeUnit.SECONDS)

  /** Stops every process of the app [applicationName] (`am force-stop`). */
  fun forceStop(applicationName: String) {
    executeShellCommand("am force-stop $applicationName", CollectingOutputReceiver(), 30, java.util.concurrent.TimeUnit.SECONDS)
  }

  /** Whether adb reports it online (the devices adb lists here are). */
  val isOnline: Boolean
    get() = true

  /** Whether its system properties have been read (this host reads them on demand). */
  fun arePropertiesSet(): Boolean = true

  /** Its debuggable (JDWP) processes. */
  val clients: Array<Client>

  /** A device's state as adb reports it. */
  companion object {
    const val PROP_DEVICE_CPU_ABI = "ro.product.cpu.abi"
  }

  enum class DeviceState { BOOTLOADER, OFFLINE, ONLINE, RECOVERY, SIDELOAD, UNAUTHORIZED, DISCONNECTED }
}
