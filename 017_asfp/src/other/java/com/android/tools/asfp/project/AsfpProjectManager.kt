/*
 * Holds the location of the project config and reads and writes the config through it.
 * isAsfpProject is fixed at construction from whether a current or legacy config file exists on
 * disk. configFile must be assigned before asfpConfig returns anything. Each read of asfpConfig
 * parses the file again and updates the malformed-config notification, and environmentVariables
 * reads through asfpConfig.
 */
package com.android.tools.asfp.project

import com.android.tools.asfp.config.AsfpProjectConfig
import com.android.tools.asfp.config.deserializeProjectConfig
import com.android.tools.asfp.config.legacyConfigPath
import com.android.tools.asfp.config.projectConfigPath
import com.android.tools.asfp.config.serializeProjectConfig
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.annotations.RequiresEdt
import java.nio.file.Files

/**
 * A service to store asfp project information
 */
@Service(Service.Level.PROJECT)
class AsfpProjectManager(private val project: Project) {
    companion object {
        fun getInstance(project: Project): AsfpProjectManager = project.service()
    }

    /**
     * Evaluated once, so a config created later does not change it, and the default project never
     * counts.
     */
    val isAsfpProject = if (project.isDefault) {
        false
    } else {
        // If the project has an asfp config (or an old legacy afp config) then it's an asfp project
        Files.isRegularFile(projectConfigPath(project)) || Files.isRegularFile(legacyConfigPath(project))
    }

    lateinit var configFile: VirtualFile

    var asfpConfig: AsfpProjectConfig?
        get() {
            // Before configFile is set, reads give null instead of throwing; the setter has no
            // such check.
            if (!::configFile.isInitialized) {
                return null
            }
            try {
                // Success clears any fix-config error, and failure shows it and returns null, so
                // callers cannot tell a missing config from a broken one.
                return deserializeProjectConfig(configFile).also {
                    AsfpNotificationManager.getInstance(project).clearOpenConfigNeedsFixingNotifications()
                }
            } catch (e: Exception) {
                AsfpNotificationManager.getInstance(project).notifyConfigNeedsFixing()
                return null
            }
        }
        @RequiresEdt
        set(value) {
            require(value != null) { "Cannot set null config" }

            // The file is written through java.io and then refreshed synchronously, so the virtual
            // file system sees the new content before the setter returns.
            VfsUtil.virtualToIoFile(configFile).let {
                serializeProjectConfig(value, it)
            }

            configFile.refresh(/* asynchronous = */ false, /* recursive = */ false)
        }

    val environmentVariables: Map<String, String>
        get() {
            // Falls back to an empty map whenever asfpConfig is null, including when a malformed
            // file also raised the fix notification.
            return asfpConfig?.env ?: mapOf()
        }
}
