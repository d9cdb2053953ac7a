/*
 * Streams logcat lines for one package's UID into a replaying shared flow and lets callers wait
 * for a matching line. Constructing the class launches listenerJob in the given scope right away.
 * That job resolves the current user and then the package UID, and forwards every streamed line to
 * the flow. A failure in either step is logged and rethrown, which fails the job, while
 * cancellation passes through without logging. The flow replays up to 1000 lines, so waitFor also
 * sees lines emitted before it was called.
 */
package com.android.tools.profiler.utils

import com.android.tools.profiler.deviceconnection.DeviceConnection
import com.android.tools.profiler.logging.ProfilerLogManager
import com.android.utils.ILogger
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first

class LogcatListener(
  private val deviceConnection: DeviceConnection,
  private val packageName: String,
  private val scope: CoroutineScope,
) {
  companion object {
    private const val LOGCAT_REPLAY_BUFFER_SIZE = 1000
  }

  private val logger: ILogger =
    ProfilerLogManager.getLogger(
      LogcatListener::class.java.name
    )
  private val _logcatLines = MutableSharedFlow<String>(replay = LOGCAT_REPLAY_BUFFER_SIZE)
  val logcatLines: SharedFlow<String> = _logcatLines.asSharedFlow()

  val listenerJob: Job =
    scope.launch {
      val uid =
        try {
          val user = deviceConnection.getCurrentUser()
          deviceConnection.getPackageUid(packageName, user)
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          logger.warning(
            "Failed to find UID for %s on %s: %s",
            packageName,
            deviceConnection.deviceId,
            e.message ?: e.javaClass.simpleName,
          )
          throw e
        }

      try {
        deviceConnection.streamLogcat(uid).collect { line -> _logcatLines.emit(line) }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        logger.warning(
          "Failed to stream logcat for %s: %s",
          packageName,
          e.message ?: e.javaClass.simpleName,
        )
        throw e
      }
    }

  suspend fun waitFor(expectedLine: String, timeout: Duration): Boolean {
    try {
      // first stops collecting at the first line that contains expectedLine as a substring. On
      // timeout the miss is logged and the exception is rethrown, so this never returns false.
      withTimeout(timeout) { logcatLines.first { it.contains(expectedLine) } }
    } catch (e: TimeoutCancellationException) {
      logger.warning("Did not find expected line '%s' within %s", expectedLine, timeout)
      throw e
    }
    return true
  }
}
