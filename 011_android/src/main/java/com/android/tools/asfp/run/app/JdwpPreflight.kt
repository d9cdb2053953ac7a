package com.android.tools.asfp.run.app

import com.intellij.execution.ExecutionException

/**
 * Whether the app process can host a JDWP debugger on the connected device, decided from the
 * target device's shell (getprop).
 */
object JdwpPreflight {
  const val BUILD_TYPE = "ro.build.type"
  const val RO_DEBUGGABLE = "ro.debuggable"
  const val JDWP_PROPERTY = "persist.debug.dalvik.vm.jdwp.enabled"
  const val SDK = "ro.build.version.sdk"

  /**
   * SDK level from which a userdebug image without [JDWP_PROPERTY] set to 1 is reported as having
   * no JDWP. An unparseable SDK value is treated as this level.
   */
  const val JDWP_PROPERTY_SDK = 34

  /** What the device (and the app itself) said — everything the verdict depends on. */
  data class Facts(
    val buildType: String,
    val roDebuggable: String,
    val jdwpProperty: String,
    val sdk: String,
    val packageDebuggable: Boolean?,
  )

  /**
   * Null when the app can host a debugger; otherwise the actionable reason — all pure
   * over the measured [facts] (the production flow reads them from the device via [read]).
   * Only a package known to be non-debuggable is checked further.
   */
  fun problem(facts: Facts, processPackage: String): String? {
    /**
     * Only an explicit false from the package read can refuse the attach, so a failed flags lookup
     * never stops a launch.
     */
    if (facts.packageDebuggable != false) return null // debuggable or unknown: don't block
    /**
     * A recognised ro.build.type wins. Otherwise ro.debuggable decides, and "1" gets the userdebug
     * rules, including the JDWP property check, not eng's.
     */
    val buildType = when (facts.buildType) {
      "eng", "user", "userdebug" -> facts.buildType
      else -> when (facts.roDebuggable) {
        "1" -> "userdebug"
        "0" -> "user"
        else -> return null // nothing readable: attempt the attach, let the device have its say
      }
    }
    return when (buildType) {
      "eng" -> null
      "userdebug" -> {
        // For example, sdk "33" passes with the property unset, while "34" or any non-numeric
        // value fails unless the property is exactly "1".
        if (facts.jdwpProperty != "1" && (facts.sdk.toIntOrNull() ?: JDWP_PROPERTY_SDK) >= JDWP_PROPERTY_SDK) {
          return "'$processPackage' has no JDWP on this userdebug device. " +
                 "Run: adb shell setprop $JDWP_PROPERTY 1 && adb reboot"
        }
        null
      }
      else // user
        -> "'$processPackage' is not debuggable, so it can't be debugged on a user build."
    }
  }

  /** Reads the facts the gate needs from the device. Null [packageDebuggable] = unknown. */
  fun read(shell: DeviceShell, packageDebuggable: Boolean?): Facts = Facts(
    buildType = getprop(shell, BUILD_TYPE),
    roDebuggable = getprop(shell, RO_DEBUGGABLE),
    jdwpProperty = getprop(shell, JDWP_PROPERTY),
    sdk = getprop(shell, SDK),
    packageDebuggable = packageDebuggable,
  )

  /** @throws ExecutionException naming the cause, when the gate has a verdict of no. */
  @Throws(ExecutionException::class)
  fun check(shell: DeviceShell, processPackage: String, packageDebuggable: Boolean?) {
    // Each check issues four getprop calls before deciding.
    problem(read(shell, packageDebuggable), processPackage)?.let { throw ExecutionException(it) }
  }

  /**
   * Trimming drops the trailing newline, so exact matches such as "1" work. An unset property
   * matches none of the known values.
   */
  private fun getprop(shell: DeviceShell, name: String): String = shell.run("getprop $name").trim()
}
