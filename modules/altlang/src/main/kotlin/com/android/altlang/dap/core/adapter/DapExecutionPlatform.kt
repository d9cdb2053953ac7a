package com.android.altlang.dap.core.adapter

/**
 * Where a debugged process runs: this machine, or a device reached over [transport] (e.g. adb), whose debug server (when
 * one was started for the session) is reached at [Device.debugServer].
 */
sealed class DapExecutionPlatform {
  abstract val id: String
  abstract val os: String
  abstract val arch: String

  data class Device(
    val deviceId: String,
    val transport: String,
    override val os: String,
    override val arch: String,
    val debugServer: String? = null,
  ) : DapExecutionPlatform() {
    override val id: String
      get() = deviceId
  }

  /** Another machine, whose debug server (when one was started for the session) is reached at [debugServer]. */
  data class RemoteHost(
    override val id: String,
    override val os: String,
    override val arch: String,
    val debugServer: String? = null,
  ) : DapExecutionPlatform()

  data class LocalHost(override val os: String, override val arch: String) : DapExecutionPlatform() {
    override val id: String
      get() = "localhost"
  }

  companion object {
    /** This machine, with the DAP architecture name of the running JVM's. */
    fun localHost(): LocalHost {
      val arch = when (val jvmArch = System.getProperty("os.arch")) {
        "amd64", "x86_64" -> "x86_64"
        "aarch64", "arm64" -> "arm64"
        else -> jvmArch
      }
      return LocalHost(System.getProperty("os.name").lowercase().substringBefore(' '), arch)
    }
  }
}
