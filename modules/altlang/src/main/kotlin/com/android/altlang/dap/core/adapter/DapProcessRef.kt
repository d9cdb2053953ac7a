package com.android.altlang.dap.core.adapter

/** A process the user points at, to be identified against the project's debug targets. */
sealed class DapProcessRef {
  abstract val platform: DapExecutionPlatform

  /**
   * A running process by [pid]: its executable, process (package) name, owning debug session if any, the
   * application (APK) path of an app process, its command line and package.
   */
  data class Pid(
    val pid: Long,
    val executablePath: String? = null,
    val name: String? = null,
    val session: Any? = null,
    override val platform: DapExecutionPlatform = DapExecutionPlatform.localHost(),
    val applicationPath: String? = null,
    val commandLine: String? = null,
    val packageName: String? = null,
  ) : DapProcessRef() {
    constructor(pid: Int, name: String?, session: Any?, platform: DapExecutionPlatform) :
      this(pid.toLong(), name = name, session = session, platform = platform)

    /** The process as a process list shows it: its executable's file name, else its name. */
    fun toProcessInfo(): com.intellij.execution.process.ProcessInfo =
      com.intellij.execution.process.ProcessInfo(
        pid.toInt(), commandLine ?: executablePath.orEmpty(), executablePath?.substringAfterLast('/') ?: name.orEmpty())
  }
}
