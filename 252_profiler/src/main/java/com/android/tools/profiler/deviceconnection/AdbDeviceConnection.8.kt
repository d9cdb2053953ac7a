package com.android.tools.profiler.deviceconnection

import com.android.adblib.AdbSession
import com.android.tools.profiler.deviceconnection.adb.Adb
import com.android.tools.profiler.deviceconnection.adb.AdbLibUtils
import java.util.concurrent.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * DeviceConnection that runs every operation as an adb shell command on one device through the
 * given session.
 */
class AdbDeviceConnection
internal constructor(
  private val serialNumber: String,
  deviceSelector: Adb.DeviceSelector,
  session: AdbSession,
) : DeviceConnection {

  // All shell commands below target this id, not serialNumber directly.
  val deviceId: String =
    when (deviceSelector) {
      is Adb.DeviceSelectorSerial -> {
        // Adb picks the device id that belongs to the given serial number.
        deviceSelector.selectedDeviceId
      }
      is Adb.DeviceSelectorEntity, -> serialNumber
    }

  internal val session: AdbSession = session

  // Trimming drops the trailing newline, and also any leading or trailing whitespace in the value
  // itself.
  override suspend fun getProperty(key: String): String =
    AdbLibUtils.runShellCommand(session, deviceId, "getprop $key").trim()

  override suspend fun setProperty(key: String, value: String) {
    // The value is escaped and single-quoted so spaces and shell characters reach setprop as one
    // argument.
    AdbLibUtils.runShellCommand(session, deviceId, "setprop $key '${escapeShell(value)}'")
  }

  override suspend fun clearProperty(key: String) {
    AdbLibUtils.runShellCommand(session, deviceId, "setprop $key \"\"")
  }

  override suspend fun getGlobalSetting(key: String): String {
    val value = AdbLibUtils.runShellCommand(session, deviceId, "settings get global $key").trim()
    // An unset key reads back as the text null and is returned as an empty string, so an unset key
    // and an empty value look the same.
    return if (value == "null") "" else value
  }

  override suspend fun setGlobalSetting(key: String, value: String) {
    AdbLibUtils.runShellCommand(session, deviceId, "settings put global $key '${escapeShell(value)}'")
  }

  override suspend fun deleteGlobalSetting(key: String) {
    AdbLibUtils.runShellCommand(session, deviceId, "settings delete global $key")
  }

  override suspend fun setFixedPerformanceMode(enabled: Boolean) {
    AdbLibUtils.runShellCommand(session, deviceId, "cmd power set-fixed-performance-mode-enabled $enabled")
  }

  override suspend fun wake(): Boolean = Adb.wake(session, deviceId)

  override suspend fun unlock(): Boolean = Adb.unlock(session, deviceId)

  override fun isUnlockedFlow(): Flow<Boolean> = flow {
    while (true) {
      val isScreenOn =
        try {
          Adb.isUnlocked(session, deviceId)
        } catch (e: CancellationException) {
          // Respect coroutine cancellation (bubbling up) — do NOT swallow, re-throw immediately
          throw e
        } catch (e: Exception) {
          // Any other failure (I/O errors, lost connection, etc.) is reported as locked.
          false
        }
      // The first value is emitted at once, then one every two seconds until the collector
      // cancels; repeated values are emitted again.
      emit(isScreenOn)
      delay(2.toDuration(DurationUnit.SECONDS))
    }
  }

  private fun escapeShell(str: String) = AdbLibUtils.escapeShell(str)

  /**
   * Validates a glob-like path pattern. A pattern that starts with '-' is rejected so it cannot be
   * read as a command option.
   *
   * @param relativePathPattern The pattern to validate, may contain '*' and '?'.
   */
  private fun validateRelativePathPattern(relativePathPattern: String) {
    // Use the package path validation
    validatePackagePath(relativePathPattern)

    require(RELATIVE_PATH_PATTERN_REGEX.matches(relativePathPattern) &&
      !relativePathPattern.startsWith("-")) {
      "Invalid relativePathPattern: $relativePathPattern. Pattern may only contain alphanumeric" +
      " characters, '_', '-', '.', '/', '*', and '?' and must not start with '-'."
    }
  }

  /**
   * Attempts to execute a command using the primary strategy and falls back to a secondary if it
   * fails.
   *
   * If both fail, an exception is thrown. The original `standardException` from the primary attempt
   * is thrown, but the exception from the fallback (`fallbackException`) is attached as a suppressed
   * exception, preserving the full context for debugging.
   *
   * @param standard The primary command execution block.
   * @param fallback The secondary (fallback) command execution block.
   * @return The result of the successful execution block.
   * @throws Exception The original exception from the primary block, with any exception from the
   *   fallback block added as a suppressed exception.
   */
  private suspend inline fun <T> runWithFallback(standard: suspend () -> T, fallback: suspend () -> T): T {
    // Only Exception is caught, so an Error propagates without trying the fallback.
    return try {
      standard()
    } catch (standardException: Exception) {
      // Do not swallow CancellationException or else coroutines break!
      if (standardException is CancellationException) {
        throw standardException
      }
      try {
        fallback()
      } catch (fallbackException: Exception) {
        // Do not swallow CancellationException or else coroutines break!
        if (fallbackException is CancellationException) {
          throw fallbackException
        }
        // The caller sees the primary failure, with the fallback's failure attached as suppressed.
        standardException.addSuppressed(fallbackException)
        throw standardException
      }
    }
  }

  companion object {
    /**
     * Used with matches, so the whole string must match, and '+' rejects an empty pattern.
     */
    private val RELATIVE_PATH_PATTERN_REGEX = Regex("[a-zA-Z0-9_\\-./*?]+")
  }
}
