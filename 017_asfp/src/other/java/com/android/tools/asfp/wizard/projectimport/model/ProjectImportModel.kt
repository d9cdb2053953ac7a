package com.android.tools.asfp.wizard.projectimport.model

import com.android.tools.asfp.application.AsfpApplicationManager
import com.android.tools.asfp.config.AsfpProjectConfig
import com.android.tools.asfp.config.BuildConfig
import com.android.tools.asfp.config.DirectoriesConfig
import com.android.tools.asfp.config.ModulesConfig
import com.android.tools.asfp.config.OtherLanguage
import com.android.tools.asfp.config.projectConfigPath
import com.android.tools.asfp.config.serializeProjectConfig
import com.android.tools.asfp.project.AsfpNotificationManager
import com.android.tools.asfp.project.CogWorkspace
import com.android.tools.asfp.project.CogWorkspaceManager
import com.android.tools.asfp.run.BuildCommand
import com.android.tools.asfp.run.FlashDeviceRunConfiguration
import com.android.tools.asfp.run.FlashDeviceRunConfigurationType
import com.android.tools.asfp.run.SoongBuildBeforeRunTask
import com.android.tools.asfp.sdk.getDefaultProjectSdk
import com.android.tools.asfp.wizard.projectimport.workspace.AsfpWorkspaceOption
import com.android.tools.asfp.wizard.projectimport.workspace.CogWorkspaceOption
import com.android.tools.asfp.wizard.projectimport.workspace.LocalWorkspaceOption
import com.android.tools.idea.concurrency.createChildScope
import com.android.tools.idea.observable.collections.ObservableList
import com.android.tools.idea.wizard.model.WizardModel
import com.android.utils.TraceUtils
import com.google.idea.asfg.ext.core.IntelliJExtService
import com.google.idea.asfg.ext.plugin.IntelliJExtManager
import com.google.idea.blaze.ext.CogRequestBase
import com.google.idea.blaze.ext.CreateWorkspaceRequest
import com.google.idea.blaze.ext.GetMainRepoRequest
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
import com.intellij.platform.ide.progress.ModalTaskOwner
import com.intellij.platform.ide.progress.TaskCancellation
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.codeStyle.CodeStyleSettingsManager
import com.intellij.psi.impl.source.codeStyle.CodeStyleSettingsLoader
import com.intellij.util.PathUtil
import com.intellij.util.SystemProperties
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.regex.Pattern
import javax.swing.JComponent
import kotlin.io.path.name
import kotlin.io.path.relativeToOrNull
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope

/**
 * Property keys under which the chosen local repo and lunch target are saved.
 */
private const val PROPERTIES_LOCAL_REPO_KEY = "SAVED_LOCAL_REPO"

private const val PROPERTIES_LUNCH_TARGET_KEY = "SAVED_LUNCH_TARGET"

/**
 * Model that updates project state based on values the user selected for the project import workflow.
 *
 * Applies user selections to the project, including:
 * 1. Set JDK for the project based on user selections.
 * 2. Import code style, exclude directories and modules from indexing.
 */
class ProjectImportModel(
  // Parent project, if any
  val parentProject: Project?
) : WizardModel() {
  /**
   * This is a child of the application root scope, with this model passed as its disposable
   * parent.
   */
  val scope: CoroutineScope =
    AsfpApplicationManager.getInstance().rootScope.createChildScope(true, CoroutineName("AsfpProjectImportModel"), this)

  // Information for the selected workspace, e.g. where it lives on disk
  lateinit var repoDir: Path

  // Cog workspace the project is based on, if any
  var activeCogWorkspace: CogWorkspace? = null

  // The option the user has chosen to create or select their workspace
  var workspaceOptionType: Class<out AsfpWorkspaceOption> = LocalWorkspaceOption::class.java

  // User selection on whether to use an existing Cog workspace or a new one
  var shouldUseExistingCogWorkspace: Boolean = true

  // User selection of an existing Cog workspace
  var selectedCogWorkspace: CogWorkspace? = null

  // User value for new Cog workspace information
  var newCogWorkspaceName: String = ""
  var newCogGitRepoSelection: CogGitRepo =
    // Default repo selection
    CogGitRepo("googleplex-android/platform/superproject/main", null)
  var newCogRepositoryUrl: String = ""
  var newCogRepositoryBranch: String = ""

  // User selection of local repository, defaulting to ~/main if it exists
  var localRepo: String =
    PropertiesComponent.getInstance().getValue(
      "SAVED_LOCAL_REPO",
      Path.of(SystemProperties.getUserHome(), "main").let { if (Files.exists(it)) it.toString() else "" }
    )

  // Information for "indexing scopes"
  //   * directories: asfp folders to index
  //   * modules: module names to index
  //
  // The bindings hold the user's selections as observable lists
  var directoriesBinding: ObservableList<Path> = ObservableList()
  /**
   * These snapshots are filled from the bindings in handleFinished. Reading them earlier throws.
   */
  private lateinit var directories: List<Path>

  var directoriesExcludeBinding: ObservableList<Path> = ObservableList()
  private lateinit var directoriesExclude: List<Path>

  var modulesBinding: ObservableList<String> = ObservableList()
  private lateinit var modules: List<String>

  var modulesExcludeBinding: ObservableList<String> = ObservableList()
  private lateinit var modulesExclude: List<String>

  var shouldEnableCpp = true

  var shouldEnableRust = false

  // Information for generating the project
  // Project root path where the new project will rooted, and where the IntelliJ workspace files will live
  private lateinit var projectDir: Path
  var projectName = ""
  var projectDirectory = ""

  var lunchTarget: String =
    PropertiesComponent.getInstance().getValue("SAVED_LUNCH_TARGET", "aosp_cf_x86_64_phone-trunk_staging-eng")

  // Information for how the project should be built and executed
  var environmentVars: Map<String, String> = emptyMap()

  private lateinit var project: Project

  /** Parse user input to determine workspace settings that can be made from it. A user can
   * either create a new workspace or select an already existing one such that we need to process
   * differently.
   */
  fun processWorkspaceSelection(parentComponent : JComponent) {
    when (workspaceOptionType) {
      LocalWorkspaceOption::class.java -> {
        // Surrounding whitespace and trailing separators are removed so the project name is the
        // last directory, e.g. "/home/u/main/ " gives "main".
        repoDir = Path.of(localRepo.trim().trimEnd(File.separatorChar)).normalize()
        projectName = repoDir.name
      }
      CogWorkspaceOption::class.java -> {
        // requireNotNull throws if the user chose an existing workspace but none is selected.
        val activeCogWorkspace =
          if (shouldUseExistingCogWorkspace) requireNotNull(selectedCogWorkspace)
          else createNewCogWorkspace(parentComponent)

        projectName = activeCogWorkspace.alias
        repoDir = activeCogWorkspace.mainRepo
        this.activeCogWorkspace = activeCogWorkspace
      }
      else -> throw NotImplementedError()
    }

    // Derive the project directory from the project name
    projectDirectory = computeProjectRoot(projectName)
  }

  /**
   * Creates a new Cog workspace based on specifications input by the user and returns the [CogWorkspace].
   */
  private fun createNewCogWorkspace(parentComponent : JComponent): CogWorkspace {
    val ijAlsService: IntelliJExtService = IntelliJExtManager.getInstance().service

    val gitRepo = if (newCogGitRepoSelection.url != null) {
      // Get values from repo selection dropdown
      newCogGitRepoSelection
    } else {
      // Sanitize values input from text fields
      val url = newCogRepositoryUrl.trim().removePrefix("https://").removePrefix("http://").takeIf { it.isNotBlank() }
      val branch = newCogRepositoryBranch.takeIf { it.isNotBlank() }

      CogGitRepo(url, branch)
    }

    return try {
      val taskOwner = ModalTaskOwner.component(parentComponent)
      // Workspace creation cannot be cancelled midway, so the dialog stays until the service calls
      // return or fail.
      runWithModalProgressBlocking(taskOwner, "Creating Cog Workspace", TaskCancellation.nonCancellable()) {
        val req = CreateWorkspaceRequest.newBuilder().apply {
          workspaceAlias = newCogWorkspaceName
          // A null URL makes this throw inside the task, so the catch below shows the error dialog
          // and rethrows.
          gobRepoName = gitRepo.url!!
          if (gitRepo.branch != null) {
            ref = gitRepo.branch!!
          }
        }.build()
        val alsWorkspaceId = ijAlsService.cogService.createWorkspace(req).workspaceId

        val mainRepoPathInWorkspace = ijAlsService.cogService.getMainRepo(
          GetMainRepoRequest.newBuilder().apply {
            requestBase = CogRequestBase.newBuilder().apply { workspaceId = alsWorkspaceId }.build()
          }.build()
        ).pathInWorkspace

        // The workspace's main repo is resolved under a path built from the local user name and
        // the new alias.
        val cogBase = Path.of("/google/cog/cloud/${SystemProperties.getUserName()}/$newCogWorkspaceName")
        val mainRepo = cogBase.resolve(mainRepoPathInWorkspace)
        CogWorkspace(alsWorkspaceId, newCogWorkspaceName, mainRepo)
      }
    } catch (e : Exception) {
      Messages.showErrorDialog(
        parentComponent,
        "Please try again using a valid Git repository name and (optional) branch.",
        "Failed to Create Cog Workspace"
      )
      // The exception is rethrown after the dialog so the caller stops before repoDir or
      // projectName are assigned.
      throw e
    }
  }

  override fun handleFinished() {
    // The directory is created if missing before anything is written into it.
    projectDir = Path.of(projectDirectory).normalize()
    FileUtil.ensureExists(projectDir.toFile())

    // Selections are stored relative to repoDir. A path with no relative form against it, such as
    // one on another root, is dropped.
    directories = directoriesBinding.get().mapNotNull { it.relativeToOrNull(repoDir) }
    directoriesExclude = directoriesExcludeBinding.get().mapNotNull { it.relativeToOrNull(repoDir) }

    modules = modulesBinding.get()
    modulesExclude = modulesExcludeBinding.get()

    // Location and wizard inputs are saved before creation, so they are kept even if creating the
    // project fails.
    ProjectUtil.updateLastProjectLocation(projectDir)
    saveWizardState()

    try {
      createAndOpenNewProject()
    } catch (e: Exception) {
      Messages.showErrorDialog("Failed to create project. Please check logs to diagnose the issue and try again.", "Error Creating Project")
      throw e
    }
  }

  /**
   * Order matters. initNewProject writes the config files and assigns project, which every later
   * step reads. The project is opened only after its view, SDK, code style and run configurations
   * are set.
   */
  private fun createAndOpenNewProject() {
    initNewProject()
    configureProjectView()
    configureSdk()
    importCodeStyle()
    setupDefaultRunConfigurations()

    // The already-configured instance is opened rather than being loaded again from disk.
    ProjectManagerEx.getInstanceEx().openProject(projectDir, OpenProjectTask.build().withProject(project))
    // A save is scheduled so the settings applied above reach disk.
    SaveAndSyncHandler.getInstance().scheduleProjectSave(project)
  }

  /**
   * Create the project, modifying any properties necessary to set it up properly
   */
  private fun initNewProject() {
    val repoPath = repoDir.toString()

    val directoriesAsStrings =
      DirectoriesConfig(directories.map { it.toString() }, directoriesExclude.map { it.toString() })
    val modulesConfig = ModulesConfig(modules, modulesExclude)

    val otherLanguages = listOfNotNull(
      OtherLanguage.CPP.takeIf { shouldEnableCpp },
      OtherLanguage.RUST.takeIf { shouldEnableRust }
    )

    val buildConfig = BuildConfig(environmentVars = environmentVars)
    val projectConfig = AsfpProjectConfig(repoPath, lunchTarget, directoriesAsStrings, modulesConfig, otherLanguages = otherLanguages, build = buildConfig)
    serializeProjectConfig(projectConfig, projectConfigPath(projectDir).toFile())

    // This is called even for a local workspace, where activeCogWorkspace may be null.
    CogWorkspaceManager.serialize(activeCogWorkspace, projectDir.resolve(".cog_workspace").toFile())

    val projectManager = ProjectManagerEx.getInstanceEx()
    // This assigns the lateinit project. Any step run before this throws
    // UninitializedPropertyAccessException.
    project = projectManager.newProject(
      projectDir,
      OpenProjectTask.build().asNewProject().withProjectName(projectName)
    ) ?: throw RuntimeException("Could not create project \"$projectName\" at $projectDir")
  }

  private fun configureProjectView() {
    ProjectViewState.getInstance(project).isShowExcludedFiles = false
  }

  private fun configureSdk() {
    // Without a default SDK for this repo, both the SDK and the language level are left untouched.
    val projectSdk = getDefaultProjectSdk(repoDir) ?: return

    // The SDK and the default language level change the project model, so they are set together in
    // one write action.
    runWriteAction {
      ProjectRootManager.getInstance(project).projectSdk = projectSdk
      LanguageLevelProjectExtension.getInstance(project).setDefault(true)
    }
  }

  /**
   * The notification is turned off even when no style file is found below.
   */
  private fun importCodeStyle() {
    // Disable the "Update Kotlin code style" notification pop-up.
    NotificationsConfiguration.getNotificationsConfiguration()
      .changeSettings("Update Kotlin code style", NotificationDisplayType.NONE, false, false)

    val codeStyleXmlPath = Path.of(repoDir.toString(), "development/ide/intellij/codestyles/AndroidStyle.xml")
    // If the repo has no Android style file, the IDE default code style is kept.
    val codeStyleXml = VfsUtil.findFile(codeStyleXmlPath, true) ?: return
    CodeStyle.setMainProjectSettings(project, CodeStyleSettingsLoader().loadSettings(codeStyleXml))
    CodeStyleSettingsManager.getInstance(project).notifyCodeStyleSettingsChanged()
    AsfpNotificationManager.getInstance(project).notifyCodeStyleImported(codeStyleXml)
  }

  /**
   * Sets up run configurations.
   */
  private fun setupDefaultRunConfigurations() {
    val isInternal = AsfpApplicationManager.getInstance().isInternal()
    // Default run configurations are created only for internal installations.
    if (!isInternal) return

    val runManager = RunManager.getInstance(project)

    val adeviceRc = runManager.createConfiguration("adevice", FlashDeviceRunConfigurationType::class.java)
    val adeviceRunConfig = adeviceRc.configuration as FlashDeviceRunConfiguration
    adeviceRunConfig.setFlashMethod(FlashDeviceRunConfiguration.FlashCommand.ADEVICE.getDisplayName())
    // adevice runs a SYNC build before flashing, while flashall below runs a FULL build.
    val adeviceTask = SoongBuildBeforeRunTask(TraceUtils.getSimpleId(adeviceRunConfig), BuildCommand.SYNC)
    adeviceRunConfig.setBeforeRunTasks(listOf(adeviceTask))
    runManager.addConfiguration(adeviceRc)
    // adevice becomes the selected configuration. flashall is added but not selected.
    runManager.selectedConfiguration = adeviceRc

    val flashallRc = runManager.createConfiguration("flashall", FlashDeviceRunConfigurationType::class.java)
    val flashallRunConfig = flashallRc.configuration as FlashDeviceRunConfiguration
    flashallRunConfig.setFlashMethod(FlashDeviceRunConfiguration.FlashCommand.FLASHALL.getDisplayName())
    val flashallTask = SoongBuildBeforeRunTask(TraceUtils.getSimpleId(flashallRunConfig), BuildCommand.FULL)
    flashallRunConfig.setBeforeRunTasks(listOf(flashallTask))
    runManager.addConfiguration(flashallRc)
  }

  private fun saveWizardState() {
    PropertiesComponent.getInstance().setValue("SAVED_LOCAL_REPO", localRepo)
    PropertiesComponent.getInstance().setValue("SAVED_LUNCH_TARGET", lunchTarget)
  }

  companion object {
    private const val DEFAULT_DIR = "AsfpProjects"

    /** Compute a valid project root directory based on the user defined project name.*/
    fun computeProjectRoot(projectName: String): String {
      val sanitizedProjectName = sanitizeProjectName(projectName)
      val baseDirectory = suggestProjectRootParent()
      var resultDir = File(baseDirectory, sanitizedProjectName)
      var count = 2

      // An existing directory gets a numeric suffix starting at 2, e.g. "main", then "main2", then
      // "main3". Locale.US keeps the digits ASCII.
      while (resultDir.exists()) {
        val fileName = String.format(Locale.US, "%s%d", sanitizedProjectName, count++)
        resultDir = File(baseDirectory, fileName)
      }

      return resultDir.path
    }

    /** Returns a suggested parent directory for the new project. */
    private fun suggestProjectRootParent(): File {
      val parent = RecentProjectsManager.getInstance().lastProjectCreationLocation
      // When no project was created before, the parent falls back to ~/AsfpProjects.
      return if (parent != null) File(PathUtil.toSystemDependentName(parent)) else File(SystemProperties.getUserHome(), this.DEFAULT_DIR)
    }

    /** Replace invalid project name characters with empty characters. */
    private fun sanitizeProjectName(name: String): String {
      // Only letters, digits, "_" and "-" survive, e.g. "my.proj v2" becomes "myprojv2". The
      // result may be empty.
      return DISALLOWED_IN_DOMAIN.matcher(name).replaceAll("")
    }

    private val DISALLOWED_IN_DOMAIN = Pattern.compile("[^a-zA-Z0-9_-]")
  }
}
