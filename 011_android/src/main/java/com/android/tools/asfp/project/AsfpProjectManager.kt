/*
 * Gives each project one service that finds the `.asfp-project` file, resolves the Android build
 * top, and caches the parsed config. The build top comes from persisted metadata first. If none is
 * stored, it is read from the legacy `repo:` key of the config and saved to metadata, and the key
 * is later stripped from the file on the UI thread. The parsed config is cached against the config
 * file, so edits to it, the strip included, cause a re-parse. The top-level extensions forward to
 * this service, so callers can use either form.
 */
package com.android.tools.asfp.project

import com.android.tools.asfp.config.AsfpProjectConfig
import com.android.tools.asfp.config.MalformedConfigException
import com.android.tools.asfp.config.deserializeProjectConfig
import com.android.tools.asfp.config.legacyConfigPath
import com.android.tools.asfp.config.projectConfigPath
import com.android.tools.asfp.config.yamlMapper
import com.intellij.ide.SaveAndSyncHandler
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.annotations.TestOnly

/**
 * Responsible for accessing Asfp project level data.
 */
@Service(Service.Level.PROJECT)
class AsfpProjectManager(private val project: Project) {
  /**
   * Held as a replaceable Lazy so resetForTest can swap in a fresh one; volatile makes the swap
   * visible to threads reading the getter.
   */
  @Volatile
  private var configFileLazy = createConfigFileLazy()

  @Volatile
  private var androidBuildTopPathLazy = createAndroidBuildTopPathLazy()

  /**
   * Recomputed whenever configFile changes, since it is the cache dependency. A malformed file
   * yields null and a "needs fixing" notification, and a later good parse clears any such
   * notification still open.
   */
  private val asfpConfigCache: CachedValue<AsfpProjectConfig?> =
    CachedValuesManager.getManager(project).createCachedValue {
      val notificationManager = AsfpNotificationManager.getInstance(project)
      val config = try {
        configFile.deserializeProjectConfig().also {
          notificationManager.clearOpenConfigNeedsFixingNotifications()
        }
      } catch (e: MalformedConfigException) {
        notificationManager.notifyConfigNeedsFixing()

        null
      }
      CachedValueProvider.Result.create(config, configFile)
    }

  /**
   * Throws via error() when the file is missing, so configFile and every accessor built on it fail
   * instead of returning null.
   */
  private fun createConfigFileLazy(): Lazy<VirtualFile> = lazy {
    val configPath = project.projectConfigPath()
    VfsUtil.findFile(configPath, false) ?: error(
      "Could not find project config file (.asfp-project) at $configPath. Please recreate the project."
    )
  }

  /**
   * Persisted metadata wins, and the legacy `repo:` key is tried only when no path is stored.
   * Access throws only if both are absent.
   */
  private fun createAndroidBuildTopPathLazy(): Lazy<Path> = lazy {
    AsfpProjectMetadata.getInstance(project).getAndroidBuildTopPath()
      ?: migrateLegacyRepo()
      ?: error("Could not find Android build top for the project. Please recreate the project.")
  }

  /**
   * Evaluated once, when the service is created. Either the current or the legacy config path
   * counts, and the default project never does.
   */
  val isAsfpProject: Boolean = !project.isDefault &&
    (Files.isRegularFile(project.projectConfigPath()) || Files.isRegularFile(legacyConfigPath(project)))

  val configFile: VirtualFile get() = configFileLazy.value
  val androidBuildTopPath: Path get() = androidBuildTopPathLazy.value

  /** Drops the resolved `.asfp-project` file and android-build-top so both are resolved again on next access. */
  @TestOnly
  internal fun resetForTest() {
    configFileLazy = createConfigFileLazy()
    androidBuildTopPathLazy = createAndroidBuildTopPathLazy()
  }

  /**
   * Returns the persisted android-build-top path if there is one, otherwise resolves it from the legacy `repo:` field
   * in `.asfp-project`, persisting the migrated value.
   *
   * Returns null when the project is disposed, the `.asfp-project` file is unavailable for migration, or migration fails.
   */
  fun getAndroidBuildTopPathOrNull(): Path? {
    // Checks the file itself before migrating, so configFile's error() is never reached, and turns
    // any failure into null. It leaves androidBuildTopPathLazy untouched.
    if (project.isDisposed) return null
    AsfpProjectMetadata.getInstance(project).getAndroidBuildTopPath()?.let { return it }
    val configPath = runCatching { project.projectConfigPath() }.getOrNull() ?: return null
    VfsUtil.findFile(configPath, false) ?: return null

    return runCatching { migrateLegacyRepo() }.getOrNull()
  }

  val androidBuildTop: String get() = androidBuildTopPath.toString()

  /**
   * Null when the config is malformed, in which case the two properties below fall back to empty
   * values.
   */
  val asfpConfig: AsfpProjectConfig? get() = asfpConfigCache.value

  val environmentVariables: Map<String, String>
    get() = asfpConfig?.env ?: emptyMap()

  val buildFlags: List<String>
    get() = asfpConfig?.buildConfig?.flags ?: emptyList()

  fun openConfigFile() {
    FileEditorManager.getInstance(project).openFile(configFile)
  }

  private fun migrateLegacyRepo(): Path? {
    // Reads the raw YAML tree, not the typed config. A missing key, an explicit null or a blank
    // string returns null without side effects.
    val legacyRepo = configFile.inputStream.use { input ->
      val root = yamlMapper.readTree(input)
      root?.get("repo")?.takeUnless { it.isNull }?.asText()?.takeIf { it.isNotBlank() }
    } ?: return null
    // For example, `repo: /work/aosp/./src/..` is stored as `/work/aosp`.
    val path = Path.of(legacyRepo).normalize()
    AsfpProjectMetadata.getInstance(project).setAndroidBuildTopPath(path)
    // Callers get the path at once, but the file still holds `repo:` until the queued edit runs.
    SaveAndSyncHandler.getInstance().scheduleProjectSave(project)

    // Asynchronously strip `repo:` lines from the .asfp-project.
    stripLegacyRepoFromConfigFile()

    return path
  }

  private fun stripLegacyRepoFromConfigFile() {
    // Runs later on the UI thread and is dropped if the project is disposed first.
    ApplicationManager.getApplication().invokeLater({
      val documentManager = FileDocumentManager.getInstance()
      val document = documentManager.getDocument(configFile) ?: return@invokeLater
      val lines = document.text.lines()
      // Matches `repo:` with any leading spaces or tabs, indented lines included, but not keys
      // such as `repository:`.
      val filtered = lines.filterNot { REPO_LINE_REGEX.matches(it) }
      // When no line matched there is nothing to remove, so no write, save or commit happens.
      if (filtered.size == lines.size) return@invokeLater

      // The edit is made inside a write command, then saved to disk and committed so the file and
      // its PSI agree.
      WriteCommandAction.runWriteCommandAction(project) {
        // Lines are rejoined with \n, so CRLF endings become LF. A trailing newline survives
        // because lines() yields a final empty element.
        document.setText(filtered.joinToString("\n"))
        documentManager.saveDocument(document)
        PsiDocumentManager.getInstance(project).commitDocument(document)
      }
    }, project.disposed)
  }

  companion object {
    private val REPO_LINE_REGEX = Regex("^[ \\t]*repo[ \\t]*:.*$")

    fun getInstance(project: Project): AsfpProjectManager = project.service()
  }
}

val Project.asfpConfigFile: VirtualFile get() = AsfpProjectManager.getInstance(this).configFile
val Project.asfpConfig: AsfpProjectConfig? get() = AsfpProjectManager.getInstance(this).asfpConfig

val Project.androidBuildTop: String get() = AsfpProjectManager.getInstance(this).androidBuildTop
val Project.androidBuildTopPath: Path get() = AsfpProjectManager.getInstance(this).androidBuildTopPath

/** Returns the android build top without performing migration in project dispose context. */
val Project.androidBuildTopPathOrNull: Path?
  get() = if (isDisposed) null else AsfpProjectManager.getInstance(this).getAndroidBuildTopPathOrNull()

val Project.asfpEnvironmentVariables: Map<String, String> get() = AsfpProjectManager.getInstance(this).environmentVariables
val Project.asfpBuildFlags: List<String> get() = AsfpProjectManager.getInstance(this).buildFlags

// The accessors above, under the function names their callers use (as `f(project)` and as `project.f()`).
@JvmName("androidBuildTopOf") fun getAndroidBuildTop(project: Project): String = project.androidBuildTop
@JvmName("androidBuildTopOfThis") fun Project.getAndroidBuildTop(): String = androidBuildTop
@JvmName("androidBuildTopPathOf") fun getAndroidBuildTopPath(project: Project): Path = project.androidBuildTopPath
@JvmName("androidBuildTopPathOfThis") fun Project.getAndroidBuildTopPath(): Path = androidBuildTopPath
@JvmName("androidBuildTopPathOrNullOf") fun getAndroidBuildTopPathOrNull(project: Project): Path? = project.androidBuildTopPathOrNull
@JvmName("androidBuildTopPathOrNullOfThis") fun Project.getAndroidBuildTopPathOrNull(): Path? = androidBuildTopPathOrNull
@JvmName("asfpConfigOf") fun getAsfpConfig(project: Project): AsfpProjectConfig? = project.asfpConfig
@JvmName("asfpConfigOfThis") fun Project.getAsfpConfig(): AsfpProjectConfig? = asfpConfig
@JvmName("asfpConfigFileOf") fun getAsfpConfigFile(project: Project): VirtualFile = project.asfpConfigFile
@JvmName("asfpConfigFileOfThis") fun Project.getAsfpConfigFile(): VirtualFile = asfpConfigFile
@JvmName("asfpEnvironmentVariablesOf") fun getAsfpEnvironmentVariables(project: Project): Map<String, String> = project.asfpEnvironmentVariables
@JvmName("asfpEnvironmentVariablesOfThis") fun Project.getAsfpEnvironmentVariables(): Map<String, String> = asfpEnvironmentVariables
@JvmName("asfpBuildFlagsOf") fun getAsfpBuildFlags(project: Project): List<String> = project.asfpBuildFlags
@JvmName("asfpBuildFlagsOfThis") fun Project.getAsfpBuildFlags(): List<String> = asfpBuildFlags
