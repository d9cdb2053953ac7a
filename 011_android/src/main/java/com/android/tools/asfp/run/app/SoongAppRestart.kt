package com.android.tools.asfp.run.app

public enum class SoongAppRestart {
  RESTART,
  BRING_FORWARD,
  RESTART_WAITING_FOR_DEBUGGER,
  ;

  public companion object {
    public const val CLEAR_DEBUG_APP_COMMAND: String = "am clear-debug-app"

    /**
     * debug only matters for persistent apps; a non-persistent app always restarts.
     */
    public fun choose(persistent: Boolean, debug: Boolean): SoongAppRestart = when {
      !persistent -> RESTART
      !debug -> BRING_FORWARD
      else -> RESTART_WAITING_FOR_DEBUGGER
    }

    /** Marks the package to wait for a debugger on its next start. */
    public fun restartWaitingForDebugger(shell: DeviceShell, packageName: String) {
      shell.run(setDebugAppCommand(packageName, waitForDebugger = true))
    }

    /**
     * If attach fails, the wait flag is cleared so the next start does not wait for a debugger; on
     * success the flag stays set.
     */
    public inline fun <T> attachAfterRestartWaitingForDebugger(
      shell: DeviceShell,
      cancelShell: DeviceShell,
      packageName: String,
      attach: () -> T,
    ): T {
      restartWaitingForDebugger(shell, packageName)
      return try {
        attach()
      } catch (t: Throwable) {
        // Cleanup is best-effort: its own failure is secondary to the attach cause.
        runCatching { cancelWaitForDebugger(cancelShell, packageName) }.exceptionOrNull()?.let(t::addSuppressed)
        throw t
      }
    }

    /** Clears the wait-for-debugger state for the package. */
    public fun cancelWaitForDebugger(shell: DeviceShell, packageName: String) {
      shell.run(setDebugAppCommand(packageName, waitForDebugger = false))
      shell.run(CLEAR_DEBUG_APP_COMMAND)
    }

    /**
     * With waitForDebugger, package com.example.app gives "am set-debug-app -w com.example.app".
     */
    public fun setDebugAppCommand(packageName: String, waitForDebugger: Boolean): String =
      "am set-debug-app ${if (waitForDebugger) "-w " else ""}$packageName"
  }
}
