/*
 * Collects the choices made in the project-import wizard steps and, when the wizard finishes,
 * turns them into a new IDE project on disk. The workspace step fills the repository fields and
 * recomputes the project directory from the project name. Later steps set the lunch target,
 * template text, build flags and environment. On finish, the template is parsed into a config
 * rooted at repoDir, the wizard's extras are merged in, the config and Cog workspace are written
 * into the project directory, and the project is then created, configured and opened. repoDir must
 * be assigned before handleFinished runs, because it and several helpers read it.
 */
package com.android.tools.asfp.wizard.projectimport.model

import com.android.tools.asfp.application.AsfpApplicationManager
import com.android.tools.asfp.config.AsfpProjectConfig
import com.android.tools.asfp.config.AsfpProjectTemplate
import com.android.tools.asfp.config.deserializeProjectTemplate
import com.android.tools.asfp.config.projectConfigPath
import com.android.tools.asfp.config.serializeProjectConfig
import com.android.tools.asfp.project.AsfpNotificationManager
import com.android.tools.asfp.project.CogWorkspace
import com.android.tools.asfp.project.CogWorkspaceManager
import com.android.tools.asfp.run.build.BuildCommand
import com.android.tools.asfp.run.build.SoongBuildBeforeRunTask
import com.android.tools.asfp.run.configs.SoongDeployRunConfiguration
import com.android.tools.asfp.run.configs.SoongDeployRunConfiguration.DeployMethod
import com.android.tools.asfp.run.configs.SoongDeployRunConfiguration.FlashCommand
import com.android.tools.asfp.run.configs.SoongDeployRunConfigurationType
import com.android.tools.asfp.sdk.getDefaultProjectSdk
import com.android.tools.asfp.wizard.projectimport.workspace.AsfpWorkspaceOption
import com.android.tools.asfp.wizard.projectimport.workspace.LocalWorkspaceOption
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
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.roots.LanguageLevelProjectExtension
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.codeStyle.CodeStyleSettingsManager
import com.intellij.psi.impl.source.codeStyle.CodeStyleSettingsLoader
import com.intellij.util.PathUtil
import com.intellij.util.SystemProperties
import java.io.File
import java.nio.file.Path
import java.util.Locale
import java.util.regex.Pattern
import javax.swing.JComponent
import kotlin.io.path.exists
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope

class ProjectImportModel(val parentProject: Project?) : WizardModel() {
  val scope: CoroutineScope =
    AsfpApplicationManager.getInstance()
      .rootScope
      .createChildScope(
        true,
        CoroutineName("AsfpProjectImportModel"),
        this,
      )

  // Local config step
  var workspaceOptionType: Class<out AsfpWorkspaceOption> = LocalWorkspaceOption::class.java

  // Local config state
  var localRepo: String =
    PropertiesComponent.getInstance()
      .getValue(
        "SAVED_LOCAL_REPO",
        Path.of(SystemProperties.getUserHome(), "main").let { if (it.exists()) it.toString() else "" },
      )

  // Cog config state
  var shouldUseExistingCogWorkspace: Boolean = true
  var selectedCogWorkspace: CogWorkspace? = null
  var newCogWorkspaceName: String = ""
  var newCogGitRepoSelection: CogGitRepo =
    CogGitRepo("googleplex-android/platform/superproject/main", null)
  var newCogRepositoryUrl: String = ""
  var newCogRepositoryBranch: String = ""

  /**
   * Written to the project's .cog_workspace file by initNewProject, and passed to
   * CogWorkspaceManager.serialize even when it is still null.
   */
  var activeCogWorkspace: CogWorkspace? = null

  /**
   * Lets the chosen workspace option fill this model, then points projectDirectory at a free
   * folder derived from the current projectName.
   */
  fun processWorkspaceSelection(selectedWorkspace: AsfpWorkspaceOption, parentComponent: JComponent) {
    selectedWorkspace.applyToModel(this, parentComponent)
    projectDirectory = computeProjectRoot(projectName)
  }

  // Project creation step
  var projectName: String = ""
  // Path where project is created.
  var projectDirectory: String = ""
  /**
   * Starts from the value saved by the last run of the wizard; saveWizardState stores it again
   * after handleFinished replaces it with the config's lunch target.
   */
  var lunchTarget: String =
    PropertiesComponent.getInstance().getValue("SAVED_LUNCH_TARGET", "aosp_cf_x86_64_phone-trunk_staging-eng")
  var shouldUseSoongPartialCompile: Boolean = true
  /** Set by the Customize Build Config step; added to the template's build flags and environment. */
  var buildFlags: List<String> = emptyList()
  var environmentVars: Map<String, String> = emptyMap()
  /**
   * Formatted once, when the model is built, so later changes to lunchTarget do not change this
   * text.
   */
  var templateContent: String = AsfpProjectTemplate.DEFAULT_TEMPLATE.format(lunchTarget)

  // Project state
  lateinit var repoDir: Path
  /**
   * These three are assigned in handleFinished and initNewProject, so every private helper below
   * may only run after those.
   */
  private lateinit var projectDir: Path
  private lateinit var project: Project
  private lateinit var asfpConfig: AsfpProjectConfig

  /**
   * Order matters: the directory is created, the config is built and merged, and the wizard state
   * is saved before any IDE project exists.
   */
  override fun handleFinished() {
    projectDir = Path.of(projectDirectory).normalize()
    FileUtil.ensureExists(projectDir.toFile())
    asfpConfig = deserializeProjectTemplate(templateContent).toConfig(repoDir.toString())
    // Wizard flags are appended after the template's flags; environment maps are joined with +, so
    // a wizard variable replaces a template variable with the same key.
    asfpConfig = asfpConfig.copy(
      buildConfig = asfpConfig.buildConfig.copy(flags = asfpConfig.buildConfig.flags + buildFlags, env = asfpConfig.buildConfig.env + environmentVars)
    )
    // Applied last, so SOONG_PARTIAL_COMPILE=true wins over any value from the template or the
    // wizard.
    if (shouldUseSoongPartialCompile) {
      asfpConfig =
        asfpConfig.copy(
          buildConfig = asfpConfig.buildConfig.copy(env = asfpConfig.buildConfig.env + SOONG_PARTIAL_COMPILE_ENV)
        )
    }
    // Takes the lunch target from the parsed template, so the value saved next reflects what the
    // project actually uses.
    lunchTarget = asfpConfig.lunch

    ProjectUtil.updateLastProjectLocation(projectDir)
    // Runs before project creation, so the repo path and lunch target are remembered even if
    // creation fails.
    saveWizardState()

    try {
      createAndOpenNewProject()
    } catch (e: Exception) {
      val msg = "Failed to create project. Please check logs to diagnose the issue and try again."
      Messages.showErrorDialog(msg, "Error Creating Project")
      throw e
    }
  }

  /**
   * initNewProject must come first because it assigns project; the other settings are applied
   * before the project is opened.
   */
  private fun createAndOpenNewProject() {
    initNewProject()
    configureProjectView()
    configureSdk()
    importCodeStyle()
    setupDefaultRunConfigurations()

    val options = OpenProjectTask.build().withProject(project)
    ProjectManagerEx.getInstanceEx().openProject(projectDir, options)
    SaveAndSyncHandler.getInstance().scheduleProjectSave(project)
  }

  private fun initNewProject() {
    // The config and .cog_workspace files are written before newProject, so they already exist in
    // the directory when the project is created.
    projectConfigPath(projectDir).toFile().let { serializeProjectConfig(asfpConfig, it) }
    projectDir.resolve(".cog_workspace").toFile().let {
      CogWorkspaceManager.serialize(activeCogWorkspace, it)
    }
    project =
      ProjectManagerEx.getInstanceEx()
        .newProject(projectDir, OpenProjectTask.build().asNewProject().withProjectName(projectName))
        ?: throw RuntimeException("Could not create project \"$projectName\" at $projectDir")
  }

  private fun configureProjectView() {
    ProjectViewState.getInstance(project).setShowExcludedFiles(false)
  }

  private fun configureSdk() {
    // If no SDK is found for the repo, neither the SDK nor the language level is changed.
    val sdk = getDefaultProjectSdk(repoDir) ?: return
    runWriteAction {
      ProjectRootManager.getInstance(project).projectSdk = sdk
      LanguageLevelProjectExtension.getInstance(project).setDefault(true)
    }
  }

  private fun importCodeStyle() {
    // Silence the Kotlin code style update notification before changing the main code style.
    NotificationsConfiguration.getNotificationsConfiguration()
      .changeSettings("Update Kotlin code style", NotificationDisplayType.NONE, false, false)
    // The path is relative to the repo root. If the file is missing, the method returns, but the
    // Kotlin style notification has already been silenced.
    val file =
      VfsUtil.findFile(Path.of(repoDir.toString(), "development/ide/intellij/codestyles/AndroidStyle.xml"), true)
        ?: return
    CodeStyle.setMainProjectSettings(project, CodeStyleSettingsLoader().loadSettings(file))
    CodeStyleSettingsManager.getInstance(project).notifyCodeStyleSettingsChanged()
    AsfpNotificationManager.getInstance(project).notifyCodeStyleImported(file)
  }

  private fun setupDefaultRunConfigurations() {
    val rm = RunManager.getInstance(project)

    // The flashall configuration runs a FULL build before deploying and becomes the selected
    // configuration.
    val flashallRc =
      rm.createConfiguration(
        "flashall",
        SoongDeployRunConfigurationType::class.java,
      )
    (flashallRc.configuration as SoongDeployRunConfiguration).apply {
      deployMethod = DeployMethod.FLASH
      flashCommand = FlashCommand.FLASHALL
      beforeRunTasks =
        listOf(
          SoongBuildBeforeRunTask().apply { state.command = BuildCommand.FULL }
        )
    }
    rm.addConfiguration(flashallRc)
    rm.selectedConfiguration = flashallRc

    // The adevice configuration runs a PARTIAL build first and is added without being selected.
    val adeviceRc =
      rm.createConfiguration(
        "adevice",
        SoongDeployRunConfigurationType::class.java,
      )
    (adeviceRc.configuration as SoongDeployRunConfiguration).apply {
      deployMethod = DeployMethod.FLASH
      flashCommand = FlashCommand.ADEVICE
      beforeRunTasks = listOf(SoongBuildBeforeRunTask().apply { state.command = BuildCommand.PARTIAL })
    }
    rm.addConfiguration(adeviceRc)
  }

  private fun saveWizardState() {
    PropertiesComponent.getInstance().setValue("SAVED_LOCAL_REPO", localRepo)
    PropertiesComponent.getInstance().setValue("SAVED_LUNCH_TARGET", lunchTarget)
  }

  companion object {
    private const val DEFAULT_DIR = "AsfpProjects"
    /** Turns on Soong's partial compile for the project's builds (the wizard's "Enable Soong partial compile"). */
    private val SOONG_PARTIAL_COMPILE_ENV = "SOONG_PARTIAL_COMPILE" to "true"
    private val DISALLOWED_IN_DOMAIN = Pattern.compile("[^a-zA-Z0-9_-]")

    /**
     * Tries the bare sanitized name first, then appends 2, 3, and so on. Example: if <base>/foo
     * and <base>/foo2 exist, the result is <base>/foo3. If the name sanitizes to empty, the first
     * candidate is the base directory itself; when that exists, the candidates become <base>/2,
     * <base>/3.
     */
    fun computeProjectRoot(projectName: String): String {
      val sanitizedProjectName = sanitizeProjectName(projectName)
      val baseDirectory = suggestProjectRootParent()
      var projectDirectory = File(baseDirectory, sanitizedProjectName)
      var counter = 2
      while (projectDirectory.exists()) {
        // Locale.US keeps the appended counter in ASCII digits whatever the default locale is.
        val candidateName = String.format(Locale.US, "%s%d", sanitizedProjectName, counter++)
        projectDirectory = File(baseDirectory, candidateName)
      }
      return projectDirectory.path
    }

    /**
     * Removes every character that is not an ASCII letter, digit, underscore or hyphen, for
     * example "my app.v1" becomes "myappv1".
     */
    private fun sanitizeProjectName(projectName: String): String {
      return DISALLOWED_IN_DOMAIN.matcher(projectName).replaceAll("")
    }

    /**
     * Uses the last recorded project creation location, converted to the system's path separators,
     * and falls back to <home>/AsfpProjects when none is recorded.
     */
    private fun suggestProjectRootParent(): File {
      return RecentProjectsManager.getInstance().lastProjectCreationLocation?.let {
        File(PathUtil.toSystemDependentName(it))
      } ?: File(SystemProperties.getUserHome(), DEFAULT_DIR)
    }
  }
}
