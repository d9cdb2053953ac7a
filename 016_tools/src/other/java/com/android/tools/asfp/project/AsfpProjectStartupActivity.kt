package com.android.tools.asfp.project

import com.android.tools.asfp.config.projectConfigPath
import com.android.tools.asfp.sync.SoongSyncManager
import com.android.tools.ndk.NdkProjectInfo
import com.google.wireless.android.sdk.stats.SoongSyncStats
import com.intellij.codeInspection.InspectionProfileEntry
import com.intellij.codeInspection.javaDoc.JavadocDeclarationInspection
import com.intellij.configurationStore.XmlSerializer
import com.intellij.copyright.CopyrightManager
import com.intellij.copyright.IdeCopyrightManager
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.fileEditor.impl.NonProjectFileWritingAccessProvider
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.JDOMUtil
import com.intellij.openapi.vcs.VcsConfiguration
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.profile.codeInspection.ProjectInspectionProfileManager
import com.intellij.vcs.commit.message.BodyLimitInspection
import com.intellij.vcs.commit.message.CommitMessageInspectionProfile
import com.intellij.vcs.commit.message.SubjectBodySeparationInspection
import com.intellij.vcs.commit.message.SubjectLimitInspection
import com.maddyhome.idea.copyright.CopyrightProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AsfpProjectStartupActivity : ProjectActivity {

  object StartupTask {

    fun initProject(project: Project) {
      // If the config directory cannot be found, even with the refreshing lookup, the whole step
      // is skipped.
      val configRoot = VfsUtil.findFile(projectConfigPath(project), true) ?: return
      // The refresh is synchronous and non-recursive, so the directory's direct children are
      // current before write access is granted.
      configRoot.refresh(false, false)
      NonProjectFileWritingAccessProvider.allowWriting(listOf(configRoot))
    }

    fun setupFileTypes() {
      val manager = FileTypeManager.getInstance()
      val oldIgnore = manager.ignoredFilesList
      // Only the patterns not already ignored are prepended to the existing list
      val additionalIgnores =
        listOf("*.iml", ".cog_workspace", "module-info.java")
          .filterNot { oldIgnore.contains(it) }
          .joinToString(";")

      // Presence is tested by substring match on the semicolon-joined string. For example, an old
      // list "*.pyc;CVS" becomes "*.iml;.cog_workspace;module-info.java;*.pyc;CVS".
      if (additionalIgnores.isNotBlank()) {
        // The ignored-files list has to be changed inside a write action.
        runWriteAction { manager.ignoredFilesList = "$additionalIgnores;$oldIgnore" }
      }
    }

    fun setupFileWatcher(project: Project) {
      AsfpFileChangeManager.getInstance(project).also { it.attachListeners() }
    }

    @Suppress("UnstableApiUsage")
    fun setupJavadocTags(project: Project) {
      val inspectionProfileManager = ProjectInspectionProfileManager.getInstance(project)
      val tools = inspectionProfileManager.currentProfile.getInspectionTool("JavadocDeclaration", project)
      (tools?.tool as JavadocDeclarationInspection?)?.also {
        val bazelTags = setOf("hide", "attr")
        // ADDITIONAL_TAGS is a comma-separated string. If it already holds "hide", only "attr" is
        // registered, and the profile-changed event fires only when at least one tag was added.
        val registeredTags = it.ADDITIONAL_TAGS.split(',').toSet()
        val unregisteredTags = bazelTags.minus(registeredTags)

        unregisteredTags.forEach { tag -> it.registerAdditionalTag(tag) }
        if (unregisteredTags.isNotEmpty()) {
          inspectionProfileManager.fireProfileChanged()
        }
      }
    }

    fun setupCommitMessageInspections(project: Project) {
      val popertiesComponent = PropertiesComponent.getInstance(project)

      // The persisted flag makes this block run once per project, so later user edits to these
      // inspections and margins survive reopening.
      if (!popertiesComponent.getBoolean("asfp.commit.inspections.initialized", false)) {
        val asfpInspectionProfile = CommitMessageInspectionProfile.getInstance(project)
        asfpInspectionProfile.setToolEnabled(
          InspectionProfileEntry.getShortName(SubjectBodySeparationInspection::class.java.simpleName),
          true,
          project,
        )

        (asfpInspectionProfile.getTool(SubjectLimitInspection::class.java) as SubjectLimitInspection)
          .apply {
            // Subject lines are limited to 50 columns and body lines to 72.
            RIGHT_MARGIN = 50
          }
        asfpInspectionProfile.setToolEnabled(
          InspectionProfileEntry.getShortName(SubjectLimitInspection::class.java.simpleName),
          true,
          project,
        )

        (asfpInspectionProfile.getTool(BodyLimitInspection::class.java) as BodyLimitInspection)
          .apply {
            RIGHT_MARGIN = 72
          }
        asfpInspectionProfile.setToolEnabled(
          InspectionProfileEntry.getShortName(BodyLimitInspection::class.java.simpleName),
          true,
          project,
        )

        VcsConfiguration.getInstance(project).apply {
          // These settings show the margin in the commit message editor and wrap text once typing
          // reaches it.
          USE_COMMIT_MESSAGE_MARGIN = true
          WRAP_WHEN_TYPING_REACHES_RIGHT_MARGIN = true
        }
        popertiesComponent.setValue("asfp.commit.inspections.initialized", true)
      }
    }

    fun setupNdk(project: Project) {
      NdkProjectInfo.get(project).hasNdkModules = true
    }

    fun setupSyncState(project: Project) {
      // Saved state must be loaded before syncState is read; a null value there means the project
      // has never been synced.
      SoongSyncManager.getInstance(project).loadSyncState()
      val currentSyncState = SoongSyncManager.getInstance(project).syncState

      if (currentSyncState == null) {
        // First time sync of project
        SoongSyncManager.getInstance(project).syncProject(SoongSyncStats.Trigger.PROJECT_OPEN)
      } else {
        // Without an ASFP config there is nothing to compare against, so no staleness check or
        // notification happens.
        val asfpConfig = AsfpProjectManager.getInstance(project).asfpConfig ?: return

        if (SoongSyncManager.getInstance(project).requiresSync(asfpConfig)) {
          AsfpNotificationManager.getInstance(project).notifySyncRequiredForConfig()
        }
      }
    }

    fun setupCopyright(project: Project) {
      val copyrightProfile = this.javaClass.getResource("/copyright/AOSP.xml") ?: return

      // Any failure while parsing or registering the profile is discarded, so a bad profile never
      // throws out of startup.
      runCatching {
        val profile =
          CopyrightProfile().apply {
            XmlSerializer.deserializeInto(JDOMUtil.load(copyrightProfile), this)
            // The name used as the key comes from the XML, so registration must follow
            // deserialization.
            IdeCopyrightManager.getInstance().replaceCopyright(name, this)
          }
        if (CopyrightManager.getInstance(project).defaultCopyright == null) {
          CopyrightManager.getInstance(project).defaultCopyright = profile
        }
      }
    }
  }

  override suspend fun execute(project: Project) {
    // Every step is skipped under unit tests.
    if (ApplicationManager.getApplication().isUnitTestMode) return

    // Invoke on EventDispatchThread
    withContext(Dispatchers.EDT) {
      StartupTask.initProject(project)
      StartupTask.setupFileTypes()
    }

    // These steps start only after the EDT block has finished.
    StartupTask.setupFileWatcher(project)
    StartupTask.setupJavadocTags(project)
    StartupTask.setupCommitMessageInspections(project)
    StartupTask.setupNdk(project)
    StartupTask.setupSyncState(project)
    StartupTask.setupCopyright(project)
  }
}
