/*
 * Copies a device file, or the regular files directly inside a device directory, to local disk.
 * pull stats the remote path to pick a case and hands each file to pullFile, which writes it
 * through a session channel and returns its local path.
 */
package com.android.studio.ml.device

import com.android.adblib.AdbDeviceSyncServices
import com.android.adblib.AdbSession
import com.android.adblib.isError
import kotlinx.coroutines.flow.toList
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

object AdbPullUtil {
    suspend fun pull(
        session: AdbSession,
        syncServices: AdbDeviceSyncServices,
        remotePath: String,
        localPath: Path
    ): List<Path> {
        // Missing or erroring paths throw IOException before anything is written locally.
        val fileStat = syncServices.stat(remotePath)
            ?: throw IOException("File not found: $remotePath")

        if (fileStat.isError) {
            throw IOException("Error accessing $remotePath")
        }

        if (fileStat.remoteFileMode.isRegularFile) {
            return listOf(pullFile(session, syncServices, remotePath, localPath))
        } else if (fileStat.remoteFileMode.isDirectory) {
            // Only regular files directly inside the directory are pulled
            val entries = syncServices.list(remotePath).toList()
                .filter { it.fileStat.remoteFileMode.isRegularFile }

            Files.createDirectories(localPath)
            return entries.map { entry ->
                val remoteEntryPath = "$remotePath/${entry.fileName}"
                val localEntryPath = localPath.resolve(entry.fileName)
                pullFile(session, syncServices, remoteEntryPath, localEntryPath)
            }
        }
        // Other kinds of path pull nothing and return an empty list.
        return emptyList()
    }

    private suspend fun pullFile(
        session: AdbSession,
        syncServices: AdbDeviceSyncServices,
        remotePath: String,
        localPath: Path
    ): Path {
        val target = if (Files.isDirectory(localPath)) {
            localPath.resolve(Paths.get(remotePath).fileName.toString())
        } else {
            localPath
        }

        // use closes the output channel even when recv throws.
        session.channelFactory.createFile(target).use { outputChannel ->
            syncServices.recv(remotePath, outputChannel, null)
        }
        return target
    }
}
