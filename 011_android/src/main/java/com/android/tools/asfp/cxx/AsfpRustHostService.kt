package com.android.tools.asfp.cxx

import com.android.altlang.rust.analyzer.RustAnalyzerHostState
import com.android.altlang.rust.analyzer.RustAnalyzerSessions
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.project.stateStore
import com.intellij.util.application
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.jetbrains.annotations.TestOnly

@Service(Service.Level.PROJECT)
class AsfpRustHostService(private val project: Project) {
  /**
   * Keyed by the full warning text, so each distinct message is shown once until
   * expireOpenWarnings clears the set after a Ready evaluation.
   */
  private val shownWarnings = ConcurrentHashMap.newKeySet<String>()
  private val openNotifications = CopyOnWriteArrayList<Notification>()
  @Volatile private var startupFinished = false
  @Volatile private var startupConfigFailureReason: String? = null
  @Volatile
  @get:TestOnly
  @set:TestOnly
  var startupConfigProbeOverrideForTests: (() -> Boolean)? = null

  @TestOnly
  fun getShownWarningsForTests(): Set<String> = shownWarnings.toSet()

  @TestOnly
  fun getOpenNotificationsForTests(): List<Notification> = openNotifications.filterNot { it.isExpired }

  fun markStartupCompleted(failureReason: String?) {
    // The reason is written before startupFinished, so a reader that sees startupFinished as true
    // also sees this reason.
    startupConfigFailureReason = failureReason
    startupFinished = true
    // Startup ended without a loaded config, so let the analyzer sessions re-evaluate the host.
    if (AsfpCxxQuerySync.getInstance(project).currentConfig() == null) {
      RustAnalyzerSessions.hostChanged(project)
    }
  }

  fun appliesTo(): Boolean =
      AsfpCxxQuerySync.getInstance(project).currentConfig() != null || hasAsfpProjectConfigOnDisk()

  /**
   * Unavailable when there is no .asfp-project on disk, Pending until startup finishes or while
   * rust-project.json generation is pending, and Ready only with a config, a rust-analyzer binary
   * and a rust-project.json.
   */
  fun evaluateState(emitWarnings: Boolean): RustAnalyzerHostState {
    val querySync = AsfpCxxQuerySync.getInstance(project)
    val config = querySync.currentConfig()
    if (config == null) {
      if (!hasAsfpProjectConfigOnDisk()) return RustAnalyzerHostState.Unavailable
      // The config may still arrive once startup has completed.
      if (!startupFinished) return RustAnalyzerHostState.Pending
      if (emitWarnings) {
        val reason =
            startupConfigFailureReason
                ?: "ASfP project configuration (.asfp-project) could not be loaded."
        warn(
            """
          $reason
          Rust language support is disabled.
          """
                .trimIndent())
      }
      return RustAnalyzerHostState.Unavailable
    }
    // A loaded config makes any earlier startup failure text stale; clearing it stops that text
    // being reused if the config later goes away.
    startupConfigFailureReason = null
    val workspaceRoot = config.androidBuildTop.toAbsolutePath().normalize()
    val outDir = config.outDir.toAbsolutePath().normalize()

    val analyzerExe = AsfpRustHost.findRustAnalyzerExe(workspaceRoot)
    if (!Files.isRegularFile(analyzerExe)) {
      if (emitWarnings) {
        warn(
            """
            Rust analyzer not found at ${AsfpRustHost.RUST_ANALYZER_PATHS.joinToString(" or ")}.
            Rust language support is disabled.
            """
                .trimIndent())
      }
      return RustAnalyzerHostState.Unavailable
    }

    val rustProjectJson =
        resolveRustProjectJson(
            workspaceRoot = workspaceRoot,
            outDir = outDir,
            rustEnabled = config.rustEnabled,
        )
    if (rustProjectJson == null) {
      // rust-project.json generation runs on AsfpCxxQuerySync; while it is still pending,
      // report Pending instead of Unavailable.
      if (querySync.isRustGenerationPending()) return RustAnalyzerHostState.Pending
      if (emitWarnings) {
        warn(AsfpRustHost.missingRustProjectWarning(workspaceRoot, config, querySync.indexState.value))
      }
      return RustAnalyzerHostState.Unavailable
    }

    // Only a Ready result withdraws earlier warnings and resets deduplication, so the same warning
    // can show again after a later failure.
    expireOpenWarnings()

    val extraRoots =
        listOfNotNull(AsfpRustHost.computeExternalIntermediatesRoot(workspaceRoot, outDir))
    return RustAnalyzerHostState.Ready(
        workspaceRoot = workspaceRoot,
        rustAnalyzer = analyzerExe,
        linkedProjects = listOf(rustProjectJson),
        extraRoots = extraRoots,
        rustfmtConfig =
            workspaceRoot
                .resolve(AsfpRustHost.RUST_FORMAT_REL_PATH)
                .takeIf { Files.isRegularFile(it) },
    )
  }

  /**
   * Picks the rust-project.json to hand to rust-analyzer: the per-product file keyed by [outDir]
   * when Rust is enabled and the file has a valid shape, otherwise the workspace-root file unless
   * it is the same file as the per-product one, otherwise the Soong output.
   */
  internal fun resolveRustProjectJson(
      workspaceRoot: Path,
      outDir: Path,
      rustEnabled: Boolean,
  ): Path? {
    val perProduct = AsfpCxxQuerySync.rustProjectJsonPath(outDir)
    if (rustEnabled && AsfpRustHost.hasValidRustProjectShape(perProduct)) return perProduct

    // A workspace-root file that resolves to the per-product file is skipped.
    val legacyJson = workspaceRoot.resolve("rust-project.json")
    // The root file may be a link to the per-product file; returning it would bypass the
    // rustEnabled and shape checks above.
    if (Files.isRegularFile(legacyJson) && !AsfpRustHost.isSameFile(legacyJson, perProduct)) return legacyJson

    val soongJson = outDir.resolve(AsfpRustHost.SOONG_RUST_PROJECT_SUFFIX)
    if (Files.isRegularFile(soongJson)) return soongJson

    return null
  }

  /** Resets startup state between tests. */
  @TestOnly
  fun resetForTests() {
    startupFinished = false
    startupConfigFailureReason = null
    startupConfigProbeOverrideForTests = null
    expireOpenWarnings()
  }

  /** True if the project base directory contains a `.asfp-project` file. */
  private fun hasAsfpProjectConfigOnDisk(): Boolean {
    // When set, the test probe replaces the disk check entirely.
    startupConfigProbeOverrideForTests?.let { return it() }
    // The state store's base path comes first; if it is unavailable, the raw basePath string is
    // used, and an unparsable string counts as no config.
    val basePath =
        runCatching { project.stateStore.projectBasePath }.getOrNull()
            ?: project.basePath?.let { raw -> runCatching { Path.of(raw) }.getOrNull() }
            ?: return false
    return Files.isRegularFile(basePath.resolve(AsfpRustHost.ASFP_PROJECT_CONFIG_FILE_NAME))
  }

  private fun warn(content: String) {
    // The message is marked as shown even when no notification is posted below, so it is not
    // retried until the set is cleared.
    if (!shownWarnings.add(content)) return
    // Skip notifying when no application is available or the project is gone.
    runCatching { application }.getOrNull() ?: return
    if (project.isDisposed) return
    val notification =
        Notification(
            AsfpRustHost.NOTIFICATION_GROUP_ID,
            AsfpRustHost.NOTIFICATION_TITLE,
            content,
            NotificationType.WARNING,
        )
    openNotifications.add(notification)
    Notifications.Bus.notify(notification, project)
  }

  private fun expireOpenWarnings() {
    shownWarnings.clear()
    // The list is copied and the copied entries are removed before expiring, so every notification
    // captured here is expired exactly once.
    val notifications = openNotifications.toList()
    openNotifications.removeAll(notifications.toSet())
    for (notification in notifications) {
      if (!notification.isExpired) notification.expire()
    }
  }

  companion object {
    fun getInstance(project: Project): AsfpRustHostService = project.service()
  }
}
