package com.android.tools.profiler.deviceconnection

import com.android.adblib.AdbSession
import com.android.tools.profiler.deviceconnection.adb.Adb
import com.android.tools.profiler.deviceconnection.adb.AdbLibUtils
import java.util.concurrent.CancellationException

class AdbDeviceConnection(
  val deviceId: String,
  private val session: AdbSession,
) : DeviceConnection {

  private suspend fun runAmStartCommand(command: String, component: String) {
    val result = AdbLibUtils.runShellCommandForResult(session, deviceId, command)
    // Both streams are joined so error text is found whichever stream `am` writes it to.
    val output = "${result.stdout.decodeToString()}\n${result.stderr}"
    Adb.parseAmOutputForErrors(output, component)
    // Fail on a non-zero exit even when the output held no recognized error.
    if (result.exitCode != 0) {
      throw Exception("Failed to start $component: ${amFailureReason(output)}")
    }
  }

  /**
   * Picks a concise reason out of `am` output: the exception captured by [JAVA_EXCEPTION_REGEX]
   * on the first matching line; otherwise the raw output, trimmed.
   */
  private fun amFailureReason(output: String): String {
    // Lazy ".*?" starts the capture at the first "java.lang.", so "Error:
    // java.lang.SecurityException: denied" yields "java.lang.SecurityException: denied".
    return output.lineSequence()
      .firstNotNullOfOrNull { line -> JAVA_EXCEPTION_REGEX.matchEntire(line.trim())?.groupValues?.get(1) }
      ?: output.trim()
  }

  override suspend fun getDefaultActivity(packageName: String): String {
    // Try resolve-activity first, then fall back to query-activities.
    val resolveCmd = "cmd package resolve-activity --brief '${escapeShell(packageName)}'"
    val queryCmd = "cmd package query-activities --brief -a android.intent.action.MAIN -c android.intent.category.LAUNCHER '${escapeShell(packageName)}'"

    for (cmd in listOf(resolveCmd, queryCmd)) {
      val output = try {
        AdbLibUtils.runShellCommand(session, deviceId, cmd)
      } catch (e: Exception) {
        // Rethrow cancellation so a cancelled coroutine stops here instead of counting as a failed
        // attempt and trying the next command.
        if (e is CancellationException) throw e
        null
      }
      // Only accept matches that carry a suffix after the package prefix.
      val activity = output?.let { extractActivityName(it, packageName) }
      if (activity != null) {
        return activity
      }
    }
    // Reached when both commands failed or neither printed a usable name.
    throw IllegalArgumentException("Failed to find the default activity for $packageName")
  }

  /**
   * Extracts a fully-qualified activity name for [packageName] from `cmd package` output.
   *
   * Tolerant of both plain and multi-user ("1:com.example/.Main") output, and of any leading
   * chatter lines. A line is accepted only when something follows the `packageName/` prefix.
   */
  private fun extractActivityName(output: String, packageName: String): String? {
    val prefix = "$packageName/"
    // Taking the text after the last ':' strips a user prefix, so "1:com.example/.Main" gives
    // ".Main" for package "com.example".
    return output.lineSequence()
      .map { it.trim().substringAfterLast(':') }
      .firstOrNull { it.startsWith(prefix) && it.length > prefix.length }
      ?.removePrefix(prefix)
  }

  override suspend fun startActivity(packageName: String, activity: String, additionalArgs: String?) {
    // Extra arguments are left unquoted so the device shell splits them into separate `am`
    // options.
    val finalAdditionalArgs = additionalArgs?.let { " $it" } ?: ""
    val startActivityCommand = "am start-activity -n '${escapeShell(packageName)}/${escapeShell(activity)}'$finalAdditionalArgs"
    runAmStartCommand(startActivityCommand, "$packageName/$activity")
  }

  override suspend fun stopPackage(packageName: String) {
    val stopPackageCommand = "am force-stop '${escapeShell(packageName)}'"
    AdbLibUtils.runShellCommand(session, deviceId, stopPackageCommand)
  }

  override suspend fun isPackageRunning(packageName: String): Boolean {
    // Returns 0 if the app is running, 1 otherwise.
    val isPackageRunningCommand = "pidof '${escapeShell(packageName)}' > /dev/null ; echo $?"
    val output = AdbLibUtils.runShellCommand(session, deviceId, isPackageRunningCommand)
    // "$?" is the exit status of pidof, so "0" means at least one matching process exists.
    return output.trim() == "0"
  }

  override suspend fun getPids(processName: String): List<Int> {
    val getProcessIdsCommand = "pidof '${escapeShell(processName)}'"
    // 1 is an acceptable return value. 0 means pids were found and output to stdout. 1 means no PIDs were found
    val acceptableReturnValues = setOf(0, 1)
    val output = AdbLibUtils.runShellCommand(session, deviceId, getProcessIdsCommand, acceptableReturnValues)
    // Empty output splits to a single blank token, which toIntOrNull drops, giving an empty list.
    return output.trim()
      .split(WHITESPACE)
      .mapNotNull { it.toIntOrNull() }
  }

  companion object {
    private val WHITESPACE = "\\s+".toRegex()

    // Matches a line carrying a `java.lang.` exception and captures it from the class name on.
    private val JAVA_EXCEPTION_REGEX = Regex(""".*?(java\.lang\.[\w.$]+(?::.*)?)""")
  }
}
