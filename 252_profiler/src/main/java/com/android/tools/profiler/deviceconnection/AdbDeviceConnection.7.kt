package com.android.tools.profiler.deviceconnection

import com.android.adblib.AdbSession
import com.android.tools.profiler.deviceconnection.adb.Adb
import com.android.tools.profiler.deviceconnection.adb.AdbLibUtils
import com.android.tools.profiler.utils.FileUtils
import perfetto.protos.TraceConfigOuterClass
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class AdbDeviceConnection(
  val deviceId: String,
  private val session: AdbSession,
) : DeviceConnection {

  companion object

  override suspend fun startPerfettoInBackground(
    config: TraceConfigOuterClass.TraceConfig,
    outputPath: String,
    waitForDataSources: Boolean,
  ): Int {
    // A random name keeps concurrent launches from overwriting each other's config.
    val configFileLocalPath = "/data/misc/perfetto-configs/${UUID.randomUUID()}.pbtxt"
    val localConfigFile =
      FileUtils.createTempFileAndWrite(config.toString())
        ?: throw IOException("Cannot create a temporary file for the Perfetto config")
    try {
      pushFile(localConfigFile.toPath(), configFileLocalPath)
    } finally {
      // The local temp file is deleted even when the push fails.
      localConfigFile.delete()
    }
    val backgroundFlag = if (waitForDataSources) "--background-wait" else "--background"
    try {
      val response =
        AdbLibUtils.runShellCommand(
          session,
          deviceId,
          "perfetto --txt -c '${escapeShell(configFileLocalPath)}' " +
            "-o '${escapeShell(outputPath)}' $backgroundFlag",
        )
      return parsePerfettoPid(response)
        ?: throw IOException("perfetto printed no PID: ${response.trim()}")
    } catch (ex: AdbLibUtils.ShellCommandFailedException) {
      // A failed command may still have started perfetto; kill it if it printed a PID.
      parsePerfettoPid(ex.stdout)?.let {
        // NonCancellable lets the kill finish even if this coroutine was cancelled. A kill failure
        // is swallowed so the perfetto error below is the one thrown, but cancellation is
        // rethrown.
        withContext(NonCancellable) {
          try {
            forceKillProcess(it)
            Result.success(Unit)
          } catch (e: CancellationException) {
            throw e
          } catch (e: Exception) {
            Result.failure<Unit>(e)
          }
        }
      }
      // Falls back to the exit code when stderr is blank.
      val errorMessage =
        ex.stderr.trim().ifEmpty { "perfetto exited with code ${ex.exitCode}." }
      throw IOException(errorMessage, ex)
    } finally {
      // The pushed config is removed on both success and failure. Delete errors are dropped so
      // they cannot mask the result, while cancellation still propagates.
      withContext(NonCancellable) {
        try {
          deleteFile(configFileLocalPath, true)
          Result.success(Unit)
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          Result.failure<Unit>(e)
        }
      }
    }
  }

  /**
   * Takes the last output line, e.g. "...\n1234\n" gives 1234. A non-numeric, zero or negative
   * last line, or empty output, gives null.
   */
  private fun parsePerfettoPid(output: String): Int? =
    output.trim().lines().lastOrNull()?.trim()?.toIntOrNull()?.takeIf { it > 0 }

  override suspend fun getSdkVersion() = Adb.getSdkVersion(session, deviceId)

  override suspend fun getCpuAbi() = Adb.getCpuAbi(session, deviceId)

  override suspend fun getBuildType() = Adb.buildType(session, deviceId)

  override suspend fun isRoot() = Adb.isRoot(session, deviceId)

  override suspend fun getDeviceName() = Adb.getDeviceName(session, deviceId)

  override suspend fun getCurrentUser() = Adb.currentUser(session, deviceId)
}
