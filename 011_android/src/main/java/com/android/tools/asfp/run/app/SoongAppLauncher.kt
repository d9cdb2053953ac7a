package com.android.tools.asfp.run.app

import com.intellij.execution.ExecutionException

/**
 * Resolves and launches an app's launcher activity on a device.
 */
object SoongAppLauncher {
  /** Command that asks the device for `applicationId`'s launcher activity, `package/activity`. */
  fun resolveLauncherCommand(applicationId: String): String =
    "cmd package resolve-activity --brief -a android.intent.action.MAIN " +
    "-c android.intent.category.LAUNCHER $applicationId"

  /**
   * Parses `package/activity` from the last non-blank line of [output], or null when unresolved.
   * Requires the component to belong to [applicationId].
   */
  fun parseResolvedComponent(output: String, applicationId: String): String? {
    // Only the last non-blank line is considered, so anything printed before the result is
    // ignored.
    val candidate = output.lines().lastOrNull { it.isNotBlank() }?.trim() ?: return null
    // Output without a '/' or naming another package yields null rather than a wrong component.
    return candidate.takeIf { '/' in it && it.substringBefore('/') == applicationId }
  }

  /**
   * The `package/activity` component for an explicitly chosen [activity]: a full component is
   * used as is, the dotted shorthand (".MainActivity") is formed against [manifestPackage]
   * (or [applicationId] when unknown), and any other name is appended to [applicationId].
   */
  fun explicitComponent(applicationId: String, manifestPackage: String?, activity: String): String =
    when {
      '/' in activity -> activity
      // With applicationId "com.a.debug", manifest package "com.a" and ".Main", the result is
      // "com.a.debug/com.a.Main".
      activity.startsWith('.') -> "$applicationId/${manifestPackage ?: applicationId}$activity"
      else -> "$applicationId/$activity"
    }

  /** The `am start` command for a resolved [component], optionally holding for a debugger. */
  fun startCommand(component: String, waitForDebugger: Boolean): String =
    "am start ${if (waitForDebugger) "-D " else ""}-n $component"

  /**
   * The `package/activity` component to start for [applicationId]: the explicit [launchActivity]
   * when set, else the manifest-declared launcher activity when the APK could be read, else the
   * device's own resolution. Null when none of them yields a component.
   */
  fun componentOrNull(shell: DeviceShell, app: SoongAppModule, applicationId: String, launchActivity: String?): String? {
    // An explicit activity is used as given, without checking the APK or the device.
    if (launchActivity != null) {
      return explicitComponent(applicationId, app.manifestPackage, launchActivity)
    }
    // The device is queried only when the APK is unavailable or declares no launcher activity.
    return app.apk?.launcherActivity
      ?.let { "$applicationId/$it" }
    ?: parseResolvedComponent(shell.run(resolveLauncherCommand(applicationId)), applicationId)
  }

  /** Like [componentOrNull], but fails when no component could be found. */
  fun component(shell: DeviceShell, app: SoongAppModule, applicationId: String, launchActivity: String?): String =
    componentOrNull(shell, app, applicationId, launchActivity)
    ?: throw ExecutionException(
      "No launcher activity found for '$applicationId'. Set Launch activity in the run configuration to start a specific activity.",
    )

  /** Starts [component]; surfaces `am`'s own `Error` line when the start fails. */
  fun launch(shell: DeviceShell, component: String, waitForDebugger: Boolean) {
    // Only a line beginning with "Error", after leading spaces, counts as failure. Other output,
    // and the exit status, are not checked.
    val error = shell.run(startCommand(component, waitForDebugger))
      .lineSequence()
      .firstOrNull { it.trimStart().startsWith("Error") }
    if (error != null) {
      throw ExecutionException("Failed to start $component: ${error.trim()}")
    }
  }
}
