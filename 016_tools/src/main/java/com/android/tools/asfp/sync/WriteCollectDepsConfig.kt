/*
 * Writes the sync task's config back to the project config file with both SOONG_COLLECT_JAVA_DEPS
 * and SOONG_COLLECT_CC_DEPS set to 1 in the build environment.
 */
package com.android.tools.asfp.sync

import com.android.tools.asfp.config.serializeProjectConfig
import com.android.tools.asfp.project.AsfpProjectManager
import com.intellij.openapi.vfs.VfsUtil

class WriteCollectDepsConfig(private val task: SoongSyncTask) {

  suspend operator fun invoke() {
    val asfpConfig = task.asfpConfig
    val config = task.buildConfig
    // Map plus replaces any existing values for these two keys and keeps every other variable.
    val newEnv = task.buildConfig.env + mapOf(
      "SOONG_COLLECT_JAVA_DEPS" to "1",
      "SOONG_COLLECT_CC_DEPS" to "1"
    )
    val newConfig = asfpConfig.copy(buildConfig = config.copy(env = newEnv))

    val projectSettingsVF = AsfpProjectManager.getInstance(task.project).configFile
    val projectSettingsFile = VfsUtil.virtualToIoFile(projectSettingsVF)

    serializeProjectConfig(newConfig, projectSettingsFile)

    // Synchronous, non-recursive refresh so the IDE's virtual file picks up the write done through
    // java.io.
    projectSettingsVF.refresh(false, false)
  }
}
