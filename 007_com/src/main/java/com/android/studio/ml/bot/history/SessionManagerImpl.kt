/*
 * Keeps chat session metadata in StoredSessionsInfoStore and each session's bytes in one .bin file
 * named after the session id, in a directory built from the user's email and the response mode.
 * Listing sessions first runs a one-time migration of legacy per-mode history files. It then
 * reconciles the store with the directory once per email and mode pair: entries with no file are
 * dropped, and non-empty orphan files are adopted. A session id and its file name must match,
 * because getSession opens a connection only when that file exists.
 */
package com.android.studio.ml.bot.history

import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ResponseMode
import com.google.common.hash.Hashing
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope

/**
 * Manages session history for a project, providing persistence for chat sessions.
 *
 * This class handles the creation, storage, and retrieval of multiple chat sessions,
 * backed by the file system, separately for each user and response mode.
 * Each session is stored in a separate file.
 */
@Service(Service.Level.PROJECT)
class SessionManagerImpl(
    private val project: Project,
    val coroutineScope: CoroutineScope
) : SessionManager {
    private val logger = Logger.getInstance(SessionManagerImpl::class.java)
    /**
     * Held in memory only, so each email and mode pair is reconciled at most once per service
     * instance, and files that appear later are not picked up until a new instance runs.
     */
    private val cleanedUpKeys = mutableSetOf<Pair<String, ResponseMode>>()
    /**
     * Yields a fixed-width, 15-character string of digits with one dash, used as the readable
     * prefix of session ids.
     */
    private val dateFormat = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")

    /**
     * Backed by the application-level PropertiesComponent, so once one project has migrated, no
     * project migrates legacy history again.
     */
    private var hasRestoredHistoryManagerSessions: Boolean
        get() = PropertiesComponent.getInstance().getBoolean(LEGACY_SESSION_RESTORED_KEY, false)
        set(value) = PropertiesComponent.getInstance().setValue(LEGACY_SESSION_RESTORED_KEY, value)

    /**
     * Returns a list of available sessions for the given user information
     */
    override fun availableSessions(
        userInfo: Authenticator.UserInfo,
        responseMode: ResponseMode
    ): List<SessionInfo> {
        // Migration runs before cleanup so sessions it creates already have both a store entry and
        // a file, and they appear in this same returned list.
        migrateLegacyHistory(userInfo)
        cleanupHistoryStorage(userInfo, responseMode)
        return StoredSessionsInfoStore.getInstance(project).state.sessions
            .filter { it.user == userInfo.email && it.responseMode == responseMode }
            .map { it.sessionInfo }
    }

    /**
     * Creates a new session for the given user information and response mode and associates
     * it with the session title.
     */
    override fun createSession(
        userInfo: Authenticator.UserInfo,
        responseMode: ResponseMode,
        sessionTitle: String
    ): Session? {
        // If createFile throws after the store entry was added, the entry stays behind without a
        // file, and the next reconciliation for this user and mode removes it.
        try {
            val sessionsPath = constructSessionsStoragePath(userInfo, responseMode)
            Files.createDirectories(sessionsPath)
            val sessionInfo = addSessionInfoToStore(sessionTitle, userInfo, responseMode)
            // createFile throws FileAlreadyExistsException, an IOException, if two sessions get
            // the same id, which needs the same epoch millisecond.
            Files.createFile(sessionsPath.resolve("${sessionInfo.id}.bin"))
            return getSession(userInfo, sessionInfo)
        } catch (e: IOException) {
            logger.warn("Failed to create Gemini session storage location.", e)
            return null
        }
    }

    /**
     * Formats a time as a string for use in session ids.
     */
    private fun formatTime(time: ZonedDateTime) = dateFormat.format(time)

    private fun addSessionInfoToStore(
        sessionTitle: String,
        userInfo: Authenticator.UserInfo,
        responseMode: ResponseMode
    ): SessionInfo {
        val now = ZonedDateTime.now()
        val newSessionInfoState = StoredSessionsMetadataState.SessionInfoState().apply {
            // Id is the formatted local time, a dash, then epoch milliseconds, for example a
            // 15-character time part followed by "-" and a 13-digit millisecond count.
            id = formatTime(now) + "-" + now.toInstant().toEpochMilli()
            title = sessionTitle
            this.responseMode = responseMode
            lastUpdateTimestamp = now.toInstant().toEpochMilli()
            user = userInfo.email
        }
        StoredSessionsInfoStore.getInstance(project).state.sessions.add(newSessionInfoState)
        return newSessionInfoState.sessionInfo
    }

    /**
     * Returns active session for a given user information and a session info.
     */
    override fun getSession(
        userInfo: Authenticator.UserInfo,
        sessionInfo: SessionInfo
    ): Session? {
        // Without a response mode the storage directory cannot be built, so no connection is
        // possible.
        val responseMode = sessionInfo.responseMode ?: return null

        val storageFilePath = constructSessionsStoragePath(userInfo,  responseMode).resolve(
            "${sessionInfo.id}.bin"
        )

        if (!Files.exists(storageFilePath)) {
            logger.warn("Attempt to connect to a non-existent session storage file.")
            return null
        }

        // The connection is tied to the service's coroutineScope passed in at construction.
        return Session.createConnection(storageFilePath, sessionInfo, coroutineScope)
    }

    override fun deleteSession(userInfo: Authenticator.UserInfo, sessionInfo: SessionInfo) {
        // Matches by SessionInfo equality across every user and mode, and drops the metadata even
        // when the response mode is null and the file is left in place. An IOException from
        // deleteIfExists is not caught and reaches the caller.
        StoredSessionsInfoStore.getInstance(project).state.sessions.removeIf { it.sessionInfo == sessionInfo }
        val responseMode = sessionInfo.responseMode ?: return
        Files.deleteIfExists(constructSessionsStoragePath(userInfo, responseMode).resolve("${sessionInfo.id}.bin"))
    }

    private fun cleanupHistoryStorage(userInfo: Authenticator.UserInfo, responseMode: ResponseMode) {
        val key = userInfo.email to responseMode
        if (key in cleanedUpKeys) {
            return
        }
        // The key is marked before any work, so an early return below, such as a failed directory
        // listing, is not retried for this key.
        cleanedUpKeys.add(key)

        val sessionInfoStore = StoredSessionsInfoStore.getInstance(project)
        val isForUser: (StoredSessionsMetadataState.SessionInfoState) -> Boolean = {
            it.user == userInfo.email && it.responseMode == responseMode
        }

        val sessionsInStore = sessionInfoStore.state.sessions
            .filter(isForUser)
            .map { it.sessionInfo }

        // Entries with a null id never enter this set, so they are removed only when the whole
        // directory is missing.
        val idsInStore = sessionsInStore.mapNotNull { it.id }.toSet()

        val historyPath = constructSessionsStoragePath(userInfo,  responseMode)

        // A missing directory means none of this user's and mode's entries can have a file.
        if (!Files.exists(historyPath)) {
            // If the directory doesn't exist, all sessions in the store for this user/mode are stale.
            sessionInfoStore.state.sessions.removeIf(isForUser)
            return
        }

        val sessionFilesOnDisk = try {
            Files.list(historyPath).use { it.toList() }
        } catch (e: IOException) {
            logger.warn("Failed to list session files in $historyPath", e)
            return
        }

        // Files without the .bin suffix are ignored, and the map key is the file name minus the
        // suffix, which is the session id.
        val sessionFilesByIdOnDisk = sessionFilesOnDisk
            .filter { it.fileName.toString().endsWith(".bin") }
            .associateBy { it.fileName.toString().removeSuffix(".bin") }

        val idsOnDisk = sessionFilesByIdOnDisk.keys

        // 1. Handle stale SessionInfo objects (in store, not on disk)
        val staleIdsInStore = idsInStore - idsOnDisk
        // Example: store ids {A, B} and disk ids {B, C} remove A here and leave C as a candidate
        // for restoring below.
        if (staleIdsInStore.isNotEmpty()) {
            sessionInfoStore.state.sessions.removeIf { it.id in staleIdsInStore }
        }

        // 2. Handle unmatched session files (on disk, not in store)
        val unmatchedIdsOnDisk = idsOnDisk - idsInStore
        // Computed once and shared by every file whose modification time cannot be read.
        val fallbackTimestamp = Instant.now().toEpochMilli()
        val restoredSessionsData = mutableMapOf<String, Long>()

        for (id in unmatchedIdsOnDisk) {
            val file = sessionFilesByIdOnDisk[id] ?: continue
            val restoredTimestamp = try {
                Files.getLastModifiedTime(file).toMillis()
            } catch (e: IOException) {
                logger.warn("Failed to read last modified time of session file: $file", e)
                fallbackTimestamp
            }

            try {
                // Only non-empty orphans are adopted, keeping their modification time. An empty
                // orphan, such as a file created for a session whose entry is gone, is deleted. If
                // the size cannot be read, the file is neither adopted nor deleted.
                if (Files.size(file) > 0) {
                    restoredSessionsData.put(id, restoredTimestamp)
                } else {
                    try {
                        Files.delete(file)
                    } catch (e: IOException) {
                        logger.warn("Failed to delete empty, unmatched session file: $file", e)
                    }
                }
            } catch (e: IOException) {
                logger.warn("Failed to read size of session file: $file", e)
            }
        }

        if (restoredSessionsData.isNotEmpty()) {
            // All adopted ids for this user and mode are handed to the store in one batch.
            sessionInfoStore.addRestoredIds(
                restoredSessionsData = restoredSessionsData,
                responseMode = responseMode,
                userInfo = userInfo
            )
        }
    }

    private fun migrateLegacyHistory(userInfo: Authenticator.UserInfo) {
        if (hasRestoredHistoryManagerSessions) {
            return
        }

        // Each legacy file is read fully into memory. Non-empty content becomes a new session for
        // the calling user, titled with the mode name. The legacy file is deleted whether or not
        // it was empty, and a failure in one mode is logged without stopping the others.
        ResponseMode.entries.forEach { mode ->
            val legacyPath = HistoryManagerImpl.historyPathByResponseMode(mode)
            if (Files.exists(legacyPath)) {
                try {
                    val content = Files.readAllBytes(legacyPath)
                    if (content.isNotEmpty()) {
                        // If the write below fails, this store entry has no file, and the cleanup
                        // that availableSessions runs next removes it.
                        val newSession = addSessionInfoToStore(
                            "${mode.name} Mode thread",
                            userInfo,
                            mode
                        )
                        val newPath = constructSessionsStoragePath(userInfo, mode).resolve("${newSession.id}.bin")
                        Files.createDirectories(newPath.parent)
                        Files.write(newPath, content)
                    }
                    Files.delete(legacyPath)
                } catch (e: IOException) {
                    logger.warn("Failed to migrate legacy history for ${mode.name}", e)
                }
            }
        }

        // Set even when some mode failed, so failed legacy files are not retried.
        hasRestoredHistoryManagerSessions = true
    }

    private fun sanitizeEmail(email: String): String {
        return email.replace("@", "at").filter { it.isLetterOrDigit() } +
                Hashing.sha256().hashString(
                    email,
                    StandardCharsets.UTF_8
                )
    }

    /**
     * Resolves to history-storage, then the sanitized email, then the mode's enum name, under the
     * project's data path from ProjectUtil.
     */
    private fun constructSessionsStoragePath(
        userInfo: Authenticator.UserInfo,
        responseMode: ResponseMode
    ): Path = ProjectUtil
        .getProjectDataPath(project, HISTORY_STORAGE_ROOT_DIR)
        .resolve(sanitizeEmail(userInfo.email))
        .resolve(responseMode.name)

    companion object {
        const val HISTORY_STORAGE_ROOT_DIR = "history-storage"
        const val LEGACY_SESSION_RESTORED_KEY = "studio.ml.bot.history.legacySessionRestored"
    }
}
