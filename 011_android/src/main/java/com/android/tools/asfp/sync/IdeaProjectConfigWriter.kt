/*
 * Saves the sync task's config to the project's config file with the two dependency-collection
 * flags added to the build environment, then refreshes the file so the IDE reads the new content.
 */
package com.android.tools.asfp.sync

import com.android.tools.asfp.config.serializeProjectConfig
import com.android.tools.asfp.project.getAsfpConfigFile
import com.intellij.openapi.vfs.VfsUtil

internal class IdeaProjectConfigWriter(
  private val syncTask: SoongSyncTask,
) {
  operator fun invoke() {
    val asfpConfig =
      syncTask.asfpConfig.copy(
        buildConfig =
          syncTask.buildConfig.copy(
            env = syncTask.buildConfig.env + VERBOSE_BUILD
          )
      )
    val configFile = syncTask.project.getAsfpConfigFile()
    val file = VfsUtil.virtualToIoFile(configFile)
    serializeProjectConfig(asfpConfig, file)
    configFile.refresh(false, false)
  }

  companion object {
    private val VERBOSE_BUILD = mapOf("SOONG_COLLECT_JAVA_DEPS" to "1", "SOONG_COLLECT_CC_DEPS" to "1")
  }
}
