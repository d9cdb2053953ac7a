package com.android.tools.profiler.core

import com.android.tools.profiler.deviceconnection.DeviceConnection
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * The parts recording helpers share: the device, the app to launch (if any), the undo steps run by
 * [cleanup], and pulling the trace file back.
 */
abstract class RecordingHelperBase(
  val deviceConnection: DeviceConnection,
  val launchTarget: LaunchTarget?,
  private val scope: CoroutineScope,
  private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
) : RecordingHelper {
  val cleanupTasks = CleanupTasks()

  override suspend fun setUpDevice() = Unit

  /** Starts the launch target's activity, if there is one. */
  override suspend fun startActivity() {
    launchTarget?.let { deviceConnection.startActivity(it.packageName, it.activity, it.additionalArgs) }
  }

  override suspend fun cleanup() = cleanupTasks.run()

  /** Copies the device's [remotePath] to [localFile]; a trace missing on the device is [FailureReason.NO_RESULT_FOUND]. */
  protected suspend fun pullTrace(remotePath: String, localFile: File) {
    if (!deviceConnection.isFilePresent(remotePath)) {
      throw RecordingException(FailureReason.NO_RESULT_FOUND, "No trace at '$remotePath' on device '${deviceConnection.deviceId}'.")
    }
    localFile.absoluteFile.parentFile?.mkdirs()
    deviceConnection.pullFile(remotePath, localFile.toPath())
  }
}
