/*
 * Copies a heap dump from the device to a local file, runs the caller's remote cleanup once the
 * pull attempt ends, and turns pull failures or an empty result into RecordingException.
 */
package com.android.tools.profiler.tasks.heapdump

import com.android.tools.profiler.core.FailureReason
import com.android.tools.profiler.core.RecordingException
import com.android.tools.profiler.deviceconnection.DeviceConnection
import com.android.utils.ILogger
import java.io.File
import java.util.concurrent.CancellationException

object HeapDumpUtils {
    suspend fun pullHeapDump(
        deviceConnection: DeviceConnection,
        remotePath: String,
        targetFile: File,
        logger: ILogger,
        deleteRemoteFile: suspend () -> Unit
    ): File {
        // Creates missing parent directories first; the return value of mkdirs is not checked.
        targetFile.absoluteFile.parentFile?.mkdirs()

        try {
            logger.info(
                "Pulling heap dump artifact from device %s:%s to %s",
                deviceConnection.deviceId,
                remotePath,
                targetFile.absolutePath
            )
            deviceConnection.pullFile(remotePath, targetFile.toPath())
        } catch (e: Exception) {
            // Drops any partial local file, then rethrows cancellation unchanged so it is not
            // reported as a recording failure.
            targetFile.delete()
            if (e is CancellationException) {
                throw e
            }
            logger.error(e, "Failed to pull heap dump from device")
            throw RecordingException(
                FailureReason.NO_RESULT_FOUND,
                "Failed to pull heap dump from device to '${targetFile.absolutePath}': ${messageOrTypeName(e)}",
                e
            )
        } finally {
            // The remote artifact is removed whether or not the pull succeeded.
            deleteRemoteFile()
        }

        // A pull that returns normally can still leave no file or a zero-byte file, and both count
        // as no result.
        if (!targetFile.isFile || targetFile.length() == 0L) {
            targetFile.delete()
            throw RecordingException(
                FailureReason.NO_RESULT_FOUND,
                "Retrieved heap dump file at '${targetFile.absolutePath}' is empty or missing."
            )
        }

        logger.info("Heap dump successfully retrieved: %s (%d bytes)", targetFile.absolutePath, targetFile.length())
        return targetFile
    }

    /**
     * A null or blank message falls back to the class name, so an IOException whose message is "
     * " yields "IOException".
     */
    fun messageOrTypeName(e: Exception): String =
        e.message?.takeUnless { it.isBlank() } ?: e.javaClass.simpleName
}
