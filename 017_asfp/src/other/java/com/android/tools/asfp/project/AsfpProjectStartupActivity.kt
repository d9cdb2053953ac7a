package com.android.tools.asfp.project

import com.android.tools.asfp.application.AsfpApplicationManager
import com.android.tools.asfp.config.AsfpProjectConfig
import com.android.tools.asfp.config.BuildConfig
import com.android.tools.asfp.config.DirectoriesConfig
import com.android.tools.asfp.config.ModulesConfig
import com.android.tools.asfp.config.OtherLanguage
import com.android.tools.asfp.config.deserializeLegacyConfig
import com.android.tools.asfp.config.legacyConfigPath
import com.android.tools.asfp.config.projectConfigPath
import com.android.tools.asfp.config.serializeProjectConfig
import com.android.tools.asfp.sync.SoongSyncManager
import com.android.tools.ndk.NdkProjectInfo
import com.google.wireless.android.sdk.stats.SoongSyncStats
import com.intellij.codeInspection.javaDoc.JavadocDeclarationInspection
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.impl.NonProjectFileWritingAccessProvider
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.profile.codeInspection.ProjectInspectionProfileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files

/**
 * Initializes an ASFP project on open: migrates the legacy config, sets up file types,
 * file listeners, Javadoc tags, NDK support and the sync state.
 */
internal class AsfpProjectStartupActivity : ProjectActivity {
  /**
   * The order matters: initProject migrates any legacy config and sets configFile before the later
   * steps run, and setupSyncState passes that configFile to its sync notification.
   */
  override suspend fun execute(project: Project) {
    // disable the startup activity for tests
    if (ApplicationManager.getApplication().isUnitTestMode || !AsfpProjectManager.getInstance(project).isAsfpProject()) {
      return
    }

    StartupTask.initProject(project)
    StartupTask.initCogWorkspace(project)
    // ignoredFilesList is changed inside a write action, and IntelliJ write actions must run on
    // the EDT, so this step switches dispatcher.
    withContext(Dispatchers.EDT) { StartupTask.setupFileTypes() }
    StartupTask.setupFileWatcher(project)
    StartupTask.setupJavadocTags(project)
    StartupTask.setupNdk(project)
    StartupTask.setupSyncState(project)
  }

  object StartupTask {
    private val log get() = Logger.getInstance(AsfpProjectStartupActivity::class.java)

    fun initProject(project: Project) {
      // refreshIfNeeded lets the lookup see a file created outside the IDE since the last VFS
      // refresh.
      val legacyFile = VfsUtil.findFile(legacyConfigPath(project), /* refreshIfNeeded= */ true)
      val legacyConfig = legacyFile?.let { deserializeLegacyConfig(it) }
      // If a legacy config was found, convert it to the new format, write it out to the new config path and delete the old file.
      if (legacyConfig != null) {
        val asfpProjectConfig = with(legacyConfig) {
          // If no lunch target is specified, use an empty string.
          AsfpProjectConfig(
            topDir = repoRoot,
            lunchTarget = lunchTarget.orEmpty(),
            directories = DirectoriesConfig(modulePaths),
            modules = ModulesConfig(
              // Filter out any paths that contain a slash
              modulePaths.filter { "/" !in it }
            ),
            otherLanguages = listOfNotNull(OtherLanguage.CPP.takeIf { !(nativeConfig == null || "*" in nativeConfig.excludePaths) }),
            build = BuildConfig(syncConfig?.buildFlags.orEmpty(), syncConfig?.environmentVars.orEmpty()),
          )
        }
        // The new config is written before the legacy file is deleted, so if serialization throws,
        // the legacy file stays for the next open.
        serializeProjectConfig(asfpProjectConfig, projectConfigPath(project).toFile())
        Files.deleteIfExists(legacyConfigPath(project))
      }
      // With no config file, configFile stays unset and writing access is not granted.
      val configFile = VfsUtil.findFile(projectConfigPath(project), /* refreshIfNeeded= */ true) ?: return
      // A synchronous refresh makes the VFS match a file that may just have been written above.
      configFile.refresh(/* async= */ false, /* recursive= */ false)
      AsfpProjectManager.getInstance(project).configFile = configFile

      // Allow writing to the config file even if it's outside the project.
      NonProjectFileWritingAccessProvider.allowWriting(listOf(AsfpProjectManager.getInstance(project).configFile))
    }

    fun initCogWorkspace(project: Project) {
      if (AsfpApplicationManager.getInstance().isInternal) {
        CogWorkspaceManager.getInstance(project).cogWorkspace?.let { workspace ->
          log.info("Cog workspace found for project: $workspace")
        }
      }
    }

    fun setupFileTypes() {
      val fileTypeManager = FileTypeManager.getInstance()
      val oldIgnore = fileTypeManager.ignoredFilesList
      // With an old list "*.pyc;*.iml", only ".cog_workspace" is missing, so the list becomes
      // ".cog_workspace;*.pyc;*.iml". When nothing is missing, no write action runs.
      val newIgnores = listOf("*.iml", CogWorkspaceManager.COG_CONFIG_FILENAME).filterNot { oldIgnore.contains(it) }.joinToString(";")
      if (newIgnores.isNotBlank()) {
        runWriteAction {
          fileTypeManager.ignoredFilesList = "$newIgnores;$oldIgnore"
        }
      }
    }

    fun setupFileWatcher(project: Project) {
      AsfpFileChangeManager.getInstance(project).attachListeners()
    }

    fun setupJavadocTags(project: Project) {
      val projectProfile = ProjectInspectionProfileManager.getInstance(project)

      // Register the "hide" and "attr" tags with the Javadoc declaration inspection if they are missing.
      (projectProfile.currentProfile.getInspectionTool("JavadocDeclaration", project)
         ?.tool as JavadocDeclarationInspection?)?.let {
        val requiredTags = setOf("hide", "attr")
        // ADDITIONAL_TAGS is comma-separated. An empty value splits to [""], so both tags then
        // count as missing.
        val registeredTags = it.ADDITIONAL_TAGS
          .split(',')
          .toSet()
        val missingTags = requiredTags - registeredTags
        missingTags.forEach { tag -> it.registerAdditionalTag(tag) }
        // Fire a project-wide event for the changed profile.
        if (missingTags.isNotEmpty()) {
          // The event fires only when a tag was actually added.
          projectProfile.fireProfileChanged()
        }
      }
    }


    fun setupNdk(project: Project) {
      // This is set for every ASFP project, whatever its modules.
      NdkProjectInfo.get(project).hasNdkModules = true
    }

    /**
     * Load and compare sync state and set sync notifications if required.
     *
     * Returns true if the project was immediately synced.
     */
    fun setupSyncState(project: Project): Boolean {
      // The state must be loaded before syncState and mergedModuleInfo are read below.
      SoongSyncManager.getInstance(project).loadSyncState()
      val syncState = SoongSyncManager.getInstance(project).syncState
      val mergedInfo = SoongSyncManager.getInstance(project).mergedModuleInfo

      // If no previous sync state is found, trigger a sync.
      if (syncState == null || mergedInfo == null) {
        SoongSyncManager.getInstance(project).syncProject(SoongSyncStats.Trigger.PROJECT_OPEN)
        return true
      } else {
        val loadedConfig = AsfpProjectManager.getInstance(project).asfpConfig
        if (loadedConfig == null) {
          // Without a loaded config there is nothing to compare, so no notification is shown.
          return false
        }

        // If the configuration has changed, notify for sync.
        if (loadedConfig != syncState.asfpConfig) {
          AsfpNotificationManager.getInstance(project).notifySyncRequired(AsfpProjectManager.getInstance(project).configFile)
        }

        // If the build graph has changed, notify for sync.
        if (mergedInfo.soongBuildArtifactsLastModified != syncState.soongBuildArtifactsLastModified) {
          AsfpNotificationManager.getInstance(project).notifySyncRequired(
            "Build graph has changed since last successful sync. Re-syncing your project is recommended."
          )
        }
        return false
      }
    }
  }
}
