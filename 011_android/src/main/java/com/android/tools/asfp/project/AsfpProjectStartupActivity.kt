/*
 * Runs one-time setup when a platform checkout project opens. execute returns early in unit test
 * mode or for a non-ASfP project; otherwise it first runs the config refresh and C++ query sync
 * setup on the IO dispatcher. Only after both finish does it launch the remaining StartupTask
 * steps as separate coroutines in the project scope. StartupTask holds each step as a plain
 * function that can also be called on its own. Several steps are guarded so that they change
 * settings only when needed or only once per project.
 */
package com.android.tools.asfp.project

import com.android.tools.asfp.config.AsfpProjectConfig
import com.android.tools.asfp.config.projectConfigPath
import com.android.tools.asfp.cxx.AsfpCxxQuerySync
import com.android.tools.asfp.cxx.AsfpRustHostService
import com.android.tools.asfp.projectSystem.AsfpCacheRoots
import com.android.tools.asfp.projectSystem.AsfpCachesInvalidator
import com.android.tools.asfp.sync.SoongSyncManager
import com.android.tools.idea.concurrency.getCoroutineScope
import com.intellij.codeInspection.InspectionProfileEntry
import com.intellij.codeInspection.javaDoc.JavadocDeclarationInspection
import com.intellij.configurationStore.XmlSerializer
import com.intellij.copyright.CopyrightManager
import com.intellij.copyright.IdeCopyrightManager
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.fileEditor.impl.NonProjectFileWritingAccessProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.JDOMUtil
import com.intellij.openapi.vcs.VcsConfiguration
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.profile.codeInspection.ProjectInspectionProfileManager
import com.intellij.util.getApplication
import com.intellij.vcs.commit.message.CommitMessageInspectionProfile
import com.intellij.vcs.commit.message.SubjectBodySeparationInspection
import com.intellij.vcs.commit.message.SubjectLimitInspection
import com.maddyhome.idea.copyright.CopyrightProfile

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AsfpProjectStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    // No startup work runs in unit test mode, nor for a project that is not a platform checkout.
    if (getApplication().isUnitTestMode || !AsfpProjectManager.getInstance(project).isAsfpProject) return
    // withContext suspends execute until both calls return, so initProject always runs before
    // setupCxxQuerySync, and both run before any of the launched tasks below.
    withContext(Dispatchers.IO) {
      StartupTask.initProject(project)
      // Config file access and C++ query sync setup run off the EDT.
      StartupTask.setupCxxQuerySync(project)
    }
    // Each launch is independent, so these five steps have no ordering among themselves, and
    // execute returns without waiting for them.
    getCoroutineScope(project).run {
      launch { StartupTask.setupProjectModel(project) }
      launch { StartupTask.setupFileWatcher(project) }
      launch { StartupTask.setupJavadocTags(project) }
      launch { StartupTask.setupCommitMessageInspections(project) }
      launch { StartupTask.setupCopyright(project) }
    }
  }

  internal object StartupTask {

    /** Removes the ASfP caches under [systemDir] if they have been invalidated. */
    fun cleanUpCachesIfInvalidated(systemDir: Path = AsfpCacheRoots.defaultSystemDir()) {
      AsfpCachesInvalidator.cleanUpIfInvalidated(systemDir)
    }

    /**
     * Refreshes the project's config file and allows writing to it.
     */
    fun initProject(project: Project) {
      // findFile is asked to refresh while looking the file up; if the config file does not exist,
      // nothing is refreshed and no write access is granted.
      val config = VfsUtil.findFile(project.projectConfigPath(), true) ?: return
      // The refresh is synchronous and non-recursive, because the config is a single file.
      config.refresh(false, false)
      // Lets the config file be edited without the IDE treating it as a non-project file that
      // needs write confirmation.
      NonProjectFileWritingAccessProvider.allowWriting(listOf(config))
    }

    /**
     * Ensures that the Platform build project model has been loaded into [project].
     */
    suspend fun setupProjectModel(project: Project) {
      val syncManager = SoongSyncManager.getInstance(project)
      syncManager.ensureProjectModelLoaded()
    }

    fun setupFileWatcher(project: Project) {
      AsfpFileChangeManager.getInstance(project).attachListeners()
    }

    fun setupJavadocTags(project: Project) {
      val manager = ProjectInspectionProfileManager.getInstance(project)
      val tool = manager.currentProfile
        .getInspectionTool("JavadocDeclaration", project)
      // A null tool exits here, but the cast is not a safe cast, so a tool of another type would
      // throw.
      val currentTool = tool?.getTool() as JavadocDeclarationInspection? ?: return
      val requiredTags = setOf("hide", "attr")
      // ADDITIONAL_TAGS is comma-separated; for example "hide,foo" gives {hide, foo}, so tagsToAdd
      // is {attr}.
      val existingTags = currentTool.ADDITIONAL_TAGS.split(',').toSet()
      val tagsToAdd = requiredTags - existingTags
      tagsToAdd.forEach(currentTool::registerAdditionalTag)
      // Profile listeners are notified only when a tag was actually registered.
      if (tagsToAdd.isNotEmpty()) {
        manager.fireProfileChanged()
      }
    }

    fun setupCommitMessageInspections(project: Project) {
      val properties = PropertiesComponent.getInstance(project)
      // The flag makes this a once-per-project step, so later user changes to these settings are
      // kept. Because the flag is written only at the end, a failure partway through repeats the
      // whole step on the next startup.
      val initialized = properties.getBoolean("asfp.commit.inspections.initialized", false)
      if (initialized) return
      val profile = CommitMessageInspectionProfile.getInstance(project)
      // Enables the subject/body separation check, then sets the subject length limit to 50 before
      // enabling that check too.
      profile.setToolEnabled(
        InspectionProfileEntry.getShortName(SubjectBodySeparationInspection::class.java.simpleName),
        true,
        project,
      )
      (profile.getTool(SubjectLimitInspection::class.java) as SubjectLimitInspection)
        .RIGHT_MARGIN = 50
      profile.setToolEnabled(
        InspectionProfileEntry.getShortName(SubjectLimitInspection::class.java.simpleName),
        true,
        project,
      )

      // Shows the commit message margin and wraps typing at it.
      VcsConfiguration.getInstance(project).also {
        it.USE_COMMIT_MESSAGE_MARGIN = true
        it.WRAP_WHEN_TYPING_REACHES_RIGHT_MARGIN = true
      }
      properties.setValue("asfp.commit.inspections.initialized", true)
    }

    fun setupCxxQuerySync(project: Project) {
      // The production path reads the config from the project; setupCxxQuerySyncWith takes the
      // reader as a parameter so that another one can be supplied.
      setupCxxQuerySyncWith(project, readConfig = { project.getAsfpConfig() })
    }

    /** Configures C++ query sync using the project config supplied by [readConfig]. */
    internal fun setupCxxQuerySyncWith(project: Project, readConfig: () -> AsfpProjectConfig?) {
      // A failure to resolve the path counts the same as no file on disk.
      val configPath = runCatchingNonCancellation { project.projectConfigPath() }.getOrNull()
      val hasConfigOnDisk = configPath != null && Files.isRegularFile(configPath)
      val configResult = runCatchingNonCancellation(readConfig)
      val config = configResult.getOrNull()
      // Three cases: with no file, the reason is null; if the reader threw, its message or a
      // fallback is used; if the reader returned null while the file exists, the config is
      // reported as malformed.
      if (config == null) {
        val failureReason =
          when {
            // No config file on disk: startup completes without a failure reason.
            !hasConfigOnDisk -> null
            configResult.isFailure ->
              configResult.exceptionOrNull()?.message
                ?: "Could not load ASfP project configuration (.asfp-project)."
            else -> "Project configuration (.asfp-project) is malformed."
          }
        AsfpRustHostService.getInstance(project).markStartupCompleted(failureReason = failureReason)
        return
      }
      // Without a build top no C++ config can be built, so startup is marked completed with the
      // exception message or a fallback text.
      val buildTopResult = runCatchingNonCancellation { project.getAndroidBuildTopPath() }
      val buildTop = buildTopResult.getOrNull()
      if (buildTop == null) {
        val error =
          buildTopResult.exceptionOrNull()?.message
            ?: "Could not find Android build top for the project. Please recreate the project."
        AsfpRustHostService.getInstance(project).markStartupCompleted(failureReason = error)
        return
      }
      // Product out is optional: it is null when there is no sync state or when reading it throws.
      val androidProductOut =
        runCatchingNonCancellation { SoongSyncManager.getInstance(project).syncState?.androidProductOut }
          .getOrNull()
      val cxxConfig = config.toCxxConfig(buildTop, androidProductOut)
      val sync = AsfpCxxQuerySync.getInstance(project)
      sync.configureProject(cxxConfig)
      // Startup is reported as completed after configureProject and before any index refresh,
      // which runs asynchronously.
      AsfpRustHostService.getInstance(project).markStartupCompleted(failureReason = null)
      // Refresh the index in the background only when a top-level ninja file exists.
      if (cxxConfig.hasTopNinjaFile()) {
        sync.ensureIndexFreshAsync()
      }
    }

    /**
     * Cancellation is rethrown so that coroutine cancellation still propagates instead of becoming
     * a failure result; every other Throwable is returned as a failure.
     */
    private inline fun <T> runCatchingNonCancellation(block: () -> T): Result<T> =
      try {
        Result.success(block())
      } catch (cancelled: CancellationException) {
        throw cancelled
      } catch (t: Throwable) {
        Result.failure(t)
      }

    fun setupCopyright(project: Project) {
      val copyrightStream =
        javaClass.getResource("/copyright/AOSP.xml") ?: return
      // Any failure while loading or applying the profile is caught, and its result is ignored.
      runCatching {
        val profile = CopyrightProfile()
        val e = JDOMUtil.load(copyrightStream)
        XmlSerializer.deserializeInto(e, profile)
        // The profile is registered under its own name, replacing any existing entry with that
        // name.
        IdeCopyrightManager.getInstance().replaceCopyright(profile.getName(), profile)
        // Set as the project default copyright if there is no default yet.
        // And does not set one when there is already a default.
        if (CopyrightManager.getInstance(project).getDefaultCopyright() == null) {
          CopyrightManager.getInstance(project).setDefaultCopyright(profile)
        }
      }
    }
  }
}
