package com.android.tools.asfp.run.app

/**
 * The pm-level flags of a package, as reported by `dumpsys package`.
 */
object PackageFlags {
  const val PERSISTENT = "PERSISTENT"

  const val DEBUGGABLE = "DEBUGGABLE"

  /**
   * Only the first trimmed line with this prefix counts. "flags=[ DEBUGGABLE PERSISTENT ]" gives
   * {DEBUGGABLE, PERSISTENT}.
   */
  private const val FLAGS_PREFIX = "flags=["

  fun dumpsysCommand(packageName: String): String = "dumpsys package $packageName"

  /**
   * Parses the flags set from `dumpsys package` output. Null when the flags line is absent.
   */
  fun parse(dumpsysOutput: String): Set<String>? =
    dumpsysOutput.lineSequence()
      .map { it.trim() }
      .firstOrNull { it.startsWith(FLAGS_PREFIX) }
      ?.removePrefix(FLAGS_PREFIX)
      ?.substringBefore(']')
      ?.split(' ')
      ?.filter { it.isNotBlank() }
      ?.toSet()

  fun read(shell: DeviceShell, packageName: String): Set<String>? =
    parse(shell.run(dumpsysCommand(packageName)))
}
