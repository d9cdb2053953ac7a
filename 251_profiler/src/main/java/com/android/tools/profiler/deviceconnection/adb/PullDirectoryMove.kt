package com.android.tools.profiler.deviceconnection.adb

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Moves the [tempFile] to the specified [targetDirPath].
 *
 * @param semaphore Used to limit concurrent access during file pull operations.
 * @param tempFile The temporary file to be moved.
 * @param targetDirPath The destination path where the file will be moved.
 */
suspend fun pullDirectoryMove(semaphore: Semaphore, tempFile: File, targetDirPath: Path) {
  semaphore.withPermit {
    // Keeps the temp file's name. Without REPLACE_EXISTING, Files.move throws if that name already
    // exists in the target directory.
    Files.move(
      tempFile.toPath(),
      targetDirPath.resolve(tempFile.toPath().fileName),
    )
  }
}
