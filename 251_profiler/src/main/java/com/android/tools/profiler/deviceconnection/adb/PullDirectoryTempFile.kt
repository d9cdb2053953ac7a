package com.android.tools.profiler.deviceconnection.adb

import com.android.adblib.AdbSession
import java.io.File
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Pulls the file [remoteFilePath] from the device [deviceId] to a temporary file in [tmpDir].
 *
 * @param semaphore Used to limit concurrent access during file pull operations.
 * @param session The ADB session.
 * @param deviceId The ID of the device.
 * @param remoteFilePath The path of the file on the device.
 * @param tmpDir The temporary directory to pull the file to.
 * @return The temporary file pulled from the device.
 */
suspend fun pullDirectoryTempFile(
  semaphore: Semaphore,
  session: AdbSession,
  deviceId: String,
  remoteFilePath: String,
  tmpDir: File,
): File {
  // The permit is held for the whole pull and released even if it throws, so pulls sharing this
  // semaphore never exceed its permit count.
  return semaphore.withPermit { Adb.pullFile(session, deviceId, remoteFilePath, tmpDir) }
}
