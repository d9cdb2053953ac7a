/*
 * Collects the settings for importing a platform source tree as an IDE project and, when the
 * wizard finishes, builds and opens that project. The wizard fills the public fields, and
 * processWorkspaceSelection derives a free projectDirectory from the chosen name. handleFinished
 * normalises the target directory, parses configContent into a config, and persists the repo and
 * lunch target as application-wide properties. createAndOpenNewProject then runs fixed steps
 * against the newly created Project: write the config, create the project, set the view, SDK, code
 * style and run configurations, then open and save it. The private lateinit fields are filled only
 * during handleFinished and are read by every later step.
 */
package com.android.tools.asfp.wizard.projectimport.model

import com.android.tools.asfp.application.AsfpApplicationManager
import com.android.tools.asfp.config.AsfpProjectConfig
import com.android.tools.asfp.config.deserializeProjectConfig
import com.android.tools.asfp.config.projectConfigPath
import com.android.tools.asfp.config.serializeProjectConfig
import com.android.tools.asfp.project.AsfpNotificationManager
import com.android.tools.asfp.project.AsfpProjectMetadata
import com.android.tools.asfp.run.build.BuildCommand
import com.android.tools.asfp.run.build.SoongBuildBeforeRunTask
import com.android.tools.asfp.run.configs.SoongDeployRunConfiguration
import com.android.tools.asfp.run.configs.SoongDeployRunConfigurationType
import com.android.tools.asfp.sdk.ensureProjectSdk
import com.android.tools.asfp.wizard.projectimport.workspace.AsfpWorkspaceOption
import com.android.tools.idea.concurrency.createChildScope
import com.android.tools.idea.wizard.model.WizardModel
import com.intellij.application.options.CodeStyle
import com.intellij.execution.RunManager
import com.intellij.ide.RecentProjectsManager
import com.intellij.ide.SaveAndSyncHandler
import com.intellij.ide.impl.OpenProjectTask
import com.intellij.ide.impl.ProjectUtil
import com.intellij.ide.projectView.impl.ProjectViewState
import com.intellij.ide.util.PropertiesComponent
import com.intellij.notification.NotificationDisplayType
import com.intellij.notification.NotificationsConfiguration
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.codeStyle.CodeStyleSettingsManager
import com.intellij.psi.impl.source.codeStyle.CodeStyleSettingsLoader
import com.intellij.util.PathUtil
import com.intellij.util.SystemProperties
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.regex.Pattern
import javax.swing.JComponent

/** The wizard model for the ASfP project import. */
class ProjectImportModel(val parentProject: Project?) : WizardModel() {
  /**
   * Coroutine scope created as a child of the application's root scope, with a name that
   * identifies its coroutines and with this model passed as its third argument.
   */
  val scope: CoroutineScope =
    AsfpApplicationManager.getInstance().rootScope.createChildScope(
      true,
      CoroutineName("AsfpProjectImportModel"),
      this,
    )

  // These are application wide settings that persist outside this project.
  // These will be remembered and re-used without prompting the user.

  /** Last open local repo (i.e. tree). */
  var localRepo: String =
    PropertiesComponent.getInstance().getValue(
      "SAVED_LOCAL_REPO",
      SystemProperties.getUserHome().let { Path.of(it, "main") }.let {
        // The default is the "main" folder in the user's home (for example /home/u/main), but only
        // if it already exists; otherwise the field starts empty.
        if (Files.exists(it)) it.toString() else ""
      },
    )

  /** The last lunch target used in [localRepo]. */
  var lunchTarget: String =
    PropertiesComponent.getInstance()
      .getValue("SAVED_LUNCH_TARGET", "aosp_cf_x86_64_phone-trunk_staging-eng")

  /** Whether to use soong partial compile. */
  var shouldUseSoongPartialCompile: Boolean = true

  /** The name of the project i.e. "TestProject" */
  var projectName: String = ""

  /** The directory in which the user wants to save their project. */
  var projectDirectory: String = ""

  /** The raw config content as string that will be deserialized to an AsfpProjectConfig. */
  var configContent: String = AsfpProjectConfig.DEFAULT_CONFIG.format(lunchTarget)

  /** The directory in which the user's repo resides. */
  lateinit var repoDir: Path

  /**
   * Set in initNewProject; any step that reads it before then throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var project: Project
  /**
   * Parsed from configContent in handleFinished, and possibly extended with the partial-compile
   * environment.
   */
  private lateinit var asfpConfig: AsfpProjectConfig
  private lateinit var projectDir: Path

  /** Process the chosen workspace selection. */
  fun processWorkspaceSelection(selectedWorkspace: AsfpWorkspaceOption, parentComponent: JComponent) {
    // The option writes its choices into this model first, so the projectName read on the next
    // line already reflects the selection.
    selectedWorkspace.applyToModel(this, parentComponent)
    // Recomputed on every selection, so the suggested directory always points at a path that did
    // not exist at that moment.
    projectDirectory = computeProjectRoot(projectName)
  }

  override fun handleFinished() {
    // Normalising removes redundant segments, for example /a/./b/../c becomes /a/c, before the
    // path is used as the project root.
    projectDir = projectDirectory.let { Path.of(it).normalize() }
    FileUtil.ensureExists(projectDir.toFile())
    // A parse failure propagates from here before any project exists, and it skips the error
    // dialog below because it happens outside the try.
    asfpConfig = deserializeProjectConfig(configContent)

    if (shouldUseSoongPartialCompile) {
      // The config is rebuilt through copy calls, so only buildConfig.env changes and it gains
      // SOONG_PARTIAL_COMPILE_ENV.
      asfpConfig =
        asfpConfig.copy(
          buildConfig =
            asfpConfig.buildConfig.copy(
              env = asfpConfig.buildConfig.env + SOONG_PARTIAL_COMPILE_ENV
            )
        )
    }

    // Save the lunch target for the next time the user creates a project.
    lunchTarget = asfpConfig.lunch

    // Both the last project location and the wizard state are stored before project creation, so
    // they persist even if creation fails.
    ProjectUtil.updateLastProjectLocation(projectDir)
    saveWizardState()
    try {
      createAndOpenNewProject()
    } catch (ex: Exception) {
      Messages.showErrorDialog(
        "Failed to create project. Please check logs to diagnose the issue and try again.",
        "Error Creating Project",
      )
      // The exception is rethrown after the dialog, so the caller still sees the failure.
      throw ex
    }
  }

  /**
   * The order matters because initNewProject assigns project, which every later step uses, and
   * opening comes last so that it picks up the prepared settings.
   */
  private fun createAndOpenNewProject() {
    initNewProject()
    configureProjectView()
    configureSdk()
    importCodeStyle()
    setupDefaultRunConfigurations()

    val openOptions = OpenProjectTask.build().withProject(project)
    // This opens the Project instance created in initNewProject at projectDir rather than loading
    // a fresh one from disk.
    ProjectManagerEx.getInstanceEx().openProject(projectDir, openOptions)

    SaveAndSyncHandler.getInstance().scheduleProjectSave(project)
  }

  private fun initNewProject() {
    // The config file is written into projectDir before newProject is called, so it is already on
    // disk when the project is created.
    serializeProjectConfig(asfpConfig, projectDir.projectConfigPath().toFile())
    val projectCreationOptions =
      OpenProjectTask.build().asNewProject().withProjectName(projectName = projectName)
    project =
      ProjectManagerEx.getInstanceEx().newProject(projectDir, projectCreationOptions)
        ?: throw RuntimeException("Could not create project \"$projectName\" at $projectDir")
    // Requires repoDir to have been set by the wizard; otherwise the lateinit access throws.
    AsfpProjectMetadata.getInstance(project).androidBuildTopPath = repoDir
  }

  private fun configureProjectView() {
    val projectViewState = ProjectViewState.getInstance(project)
    projectViewState.showExcludedFiles = false
  }

  private fun configureSdk() {
    // Uses the lunchTarget that handleFinished just took from the parsed config.
    project.ensureProjectSdk(repoDir, lunchTarget)
  }

  private fun importCodeStyle() {
    // Disables notifying updating Kotlin code style.
    val notificationsConfiguration = NotificationsConfiguration.getNotificationsConfiguration()
    // Sets that notification's display type to NONE with both flags false; this runs even when no
    // style file is found below.
    notificationsConfiguration.changeSettings(
      "Update Kotlin code style",
      NotificationDisplayType.NONE,
      false,
      false,
    )

    val codeStyleProvider = repoDir.resolve("development/ide/intellij/codestyles/AndroidStyle.xml")
    // If the repo has no AndroidStyle.xml at this relative path, the code style import is skipped
    // without any error.
    val codeStyleFile = VfsUtil.findFile(codeStyleProvider, true) ?: return
    val settingsLoader = CodeStyleSettingsLoader()
    val settings = settingsLoader.loadSettings(codeStyleFile)
    CodeStyle.setMainProjectSettings(project, settings)
    CodeStyleSettingsManager.getInstance(project).notifyCodeStyleSettingsChanged()
    AsfpNotificationManager.getInstance(project).notifyCodeStyleImported(codeStyleFile)
  }

  private fun setupDefaultRunConfigurations() {
    val runManager = RunManager.getInstance(project)

    // Two deploy configurations are created: "flashall" with a full build before it, and "adevice"
    // with a partial build.
    val flashallCfg = runManager.createConfiguration(
      "flashall",
      SoongDeployRunConfigurationType::class.java
    )

    (flashallCfg.configuration as SoongDeployRunConfiguration).let {
      it.deployMethod = SoongDeployRunConfiguration.DeployMethod.FLASH
      it.flashCommand = SoongDeployRunConfiguration.FlashCommand.FLASHALL
      it.beforeRunTasks = listOf(SoongBuildBeforeRunTask().also {
        it.state.command = BuildCommand.FULL
      })
    }
    runManager.addConfiguration(flashallCfg)
    // Only flashall is selected, so it becomes the default run target of the new project.
    runManager.selectedConfiguration = flashallCfg

    val adeviceCfg = runManager.createConfiguration(
      "adevice",
      SoongDeployRunConfigurationType::class.java
    )

    (adeviceCfg.configuration as SoongDeployRunConfiguration).let {
      it.deployMethod = SoongDeployRunConfiguration.DeployMethod.FLASH
      it.flashCommand = SoongDeployRunConfiguration.FlashCommand.ADEVICE
      it.beforeRunTasks = listOf(SoongBuildBeforeRunTask().also {
        it.state.command = BuildCommand.PARTIAL
      })
    }
    runManager.addConfiguration(adeviceCfg)
  }

  private fun saveWizardState() {
    // These keys match the ones read when the fields are initialised, which is how the next wizard
    // run gets its defaults.
    PropertiesComponent.getInstance().setValue("SAVED_LOCAL_REPO", localRepo)
    PropertiesComponent.getInstance().setValue("SAVED_LUNCH_TARGET", lunchTarget)
  }

  companion object {
    private const val DEFAULT_DIR = "AsfpProjects"
    /**
     * Matches any character other than ASCII letters, digits, underscore and hyphen; sanitising
     * deletes those characters.
     */
    private val DISALLOWED_IN_DOMAIN: Pattern = Pattern.compile("[^a-zA-Z0-9_-]")

    /**
     * Computes the default root directory in which to create a new project.
     * This will be [suggestProjectRootParent]/projectName.
     * This method ensures that the directory does not exist
     * (by appending 2,3,..., etc to the "projectName").
     */
    fun computeProjectRoot(projectName: String): String {
      // For example, "My App!" becomes "MyApp". A name that is entirely removed leaves the base
      // directory itself, which then gets a number suffix if it exists.
      val sanitizedProjectName = sanitizeProjectName(projectName)
      val baseDirectory = suggestProjectRootParent()

      var projectDirectory = File(baseDirectory, sanitizedProjectName)
      var counter = 2
      // If MyApp exists, the loop tries MyApp2, then MyApp3, and so on until a path is free.
      // Locale.US keeps the digits in ASCII form.
      while (projectDirectory.exists()) {
        val nameWithSuffix = String.format(Locale.US, "%s%d", sanitizedProjectName, counter++)
        projectDirectory = File(baseDirectory, nameWithSuffix)
      }

      return projectDirectory.path
    }

    private fun sanitizeProjectName(name: String) =
        DISALLOWED_IN_DOMAIN.matcher(name).replaceAll("")

    /**
     * Computes the root directory that will house the created project.
     */
    private fun suggestProjectRootParent(): File =
      RecentProjectsManager.getInstance().getLastProjectCreationLocation()
        ?.let { File(PathUtil.toSystemDependentName(it)) }
        // Fall back to user.home/$DEFAULT_DIR.
        ?: File(SystemProperties.getUserHome(), DEFAULT_DIR)
  }
}
