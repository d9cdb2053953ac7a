/*
 * Runs a Soong sync as a series of named steps, each with its own node and console in the sync
 * tool window and its own indeterminate progress step. run resets the tool window and captures
 * ANDROID_PRODUCT_OUT, then takes either the single-IML path or the per-module path, as SyncMode
 * decides. Both paths analyze the build graph, set up Rust, construct the project, build
 * dependencies and configure the native index, in that order. If any step after Rust setup does
 * not finish, the native query sync is told to settle or refresh. The top-level helpers format
 * failure text, mirror symlinked source roots into the single-IML model and point the root
 * rust-project.json link at a generated file.
 */
package com.android.tools.asfp.sync

import com.android.tools.asfp.config.AsfpProjectConfig
import com.android.tools.asfp.cxx.AsfpCxxIndexState
import com.android.tools.asfp.cxx.AsfpCxxProjectConfig
import com.android.tools.asfp.cxx.AsfpCxxQuerySync
import com.android.tools.asfp.project.getAndroidBuildTopPath
import com.android.tools.asfp.project.getAsfpConfig
import com.android.tools.asfp.project.getAsfpConfigFile
import com.android.tools.asfp.soong.BpDepsNotFoundException
import com.android.tools.asfp.soong.BuildArtifactMergedModuleInfo
import com.android.tools.asfp.soong.MergedModuleInfo
import com.android.tools.asfp.soong.PrecheckException
import com.android.tools.asfp.soong.SOURCE_IML_NAME
import com.android.tools.asfp.soong.SingleImlProjectMapper
import com.android.tools.asfp.soong.SoongContentRoot
import com.android.tools.asfp.soong.SoongIdeaProject
import com.android.tools.asfp.soong.SoongSourceRoot
import com.android.tools.asfp.soong.TEST_IML_NAME
import com.android.tools.asfp.soong.VcsEditor
import com.android.tools.asfp.soong.build.AbstractSoongTask
import com.android.tools.asfp.soong.build.BuildGoals
import com.android.tools.asfp.soong.build.SoongBuildTask
import com.android.tools.asfp.soong.build.SoongCommandTask
import com.android.tools.asfp.soong.build.SoongExecutionManager
import com.android.tools.asfp.soong.build.SoongJobScheduler
import com.android.tools.asfp.soong.build.TaskStatus
import com.android.tools.asfp.soong.build.buildInChunks
import com.android.tools.asfp.soong.build.goalsFor
import com.android.tools.asfp.soong.permodule.PerModuleProjectModel
import com.android.tools.asfp.soong.permodule.PerModuleProjectUpdater
import com.android.tools.asfp.soong.permodule.RequestedModules
import com.android.tools.asfp.soong.permodule.buildTargets
import com.android.tools.asfp.soong.project.ProjectUpdater
import com.android.tools.asfp.soong.runPrechecks
import com.android.tools.asfp.toolwindow.SoongSyncConsoleView
import com.android.tools.asfp.toolwindow.SoongSyncContent
import com.android.tools.asfp.toolwindow.SoongSyncTaskTreeNode
import com.android.tools.asfp.toolwindow.SoongSyncTaskTreeNode.Status
import com.google.wireless.android.sdk.stats.SoongSyncStats
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.platform.util.progress.ProgressReporter
import com.intellij.platform.util.progress.reportProgressScope
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.relativeTo
import kotlin.io.path.relativeToOrNull
import kotlin.io.path.relativeToOrSelf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.jetbrains.kotlin.idea.run.LocalFileHyperlinkInfo

/**
 * With null errors the text sends the user to the console; otherwise the errors follow a colon on
 * a new line. Example: lunch "x" with null errors gives "Soong failed for lunch target 'x'; see
 * the output above." followed by the hint about .asfp-project.
 */
fun soongFailureMessage(lunch: String, errors: String?): String =
  "Soong failed for lunch target '$lunch'" +
    (errors?.let { ":\n$it" } ?: "; see the output above.") +
    "\nIf this tree doesn't build that target, change \"lunch\" in " +
    ".asfp-project and sync again."

/**
 * Precheck and Soong-task failures already carry a message meant for the user, so only that
 * message is shown; any other throwable is printed with its full stack trace.
 */
fun Throwable.syncFailureText(): String =
  when (this) {
    is PrecheckException,
    is SoongTaskFailedException -> localizedMessage
    else -> stackTraceToString()
  }

/**
 * Returns the same config it hands to the query-sync service, so callers check the settings the
 * service was actually given.
 */
fun configureRustForSync(
  project: Project,
  asfpConfig: AsfpProjectConfig,
  androidBuildTop: Path,
  androidProductOut: Path,
): AsfpCxxProjectConfig {
  val cxxConfig = asfpConfig.toCxxConfig(androidBuildTop, androidProductOut)
  AsfpCxxQuerySync.getInstance(project).configureProject(cxxConfig)
  return cxxConfig
}

/** Runs [block]; if it does not complete normally, the aborted native setup is settled. */
inline fun <T> runWithNativeSetupSettlement(project: Project, block: () -> T): T {
  // Set only after block returns. A throw, including cancellation, leaves it false, and the
  // finally block then settles the native setup before the exception propagates.
  var completed = false
  try {
    return block().also { completed = true }
  } finally {
    if (!completed) {
      AsfpCxxQuerySync.getInstance(project).settleOrRefreshAfterAbortedSync()
    }
  }
}

/**
 * Mirrors symlinked source roots (016's module editor did this as the legacy sync's last phase): a folder of the
 * source module's content that is a symlink to a folder of the build top gets, below it, a copy of each source root
 * that lies below the symlink's target. Production copies join the content root that holds the symlink; test copies
 * go to the test module as content roots of their own. Paths are relative to the build top; existing source roots are
 * not scanned, and a symlink is recorded, never followed.
 */
internal fun SoongIdeaProject.withSymlinkedSourceRoots(): SoongIdeaProject {
  // If either the source IML or the test IML is absent, the project is returned unchanged.
  val source = imls.firstOrNull { it.name == SOURCE_IML_NAME } ?: return this
  val test = imls.firstOrNull { it.name == TEST_IML_NAME } ?: return this
  // Resolves against the build top, normalizes and relativizes. A path outside the build top comes
  // out starting with "..", and one that cannot be relativized stays absolute.
  fun relative(path: Path) = androidBuildTop.resolve(path).normalize().relativeToOrSelf(androidBuildTop)
  // Relative paths of the test module's source roots. A mirrored copy counts as a test root only
  // if its original is one of these.
  val testRoots = test.contentRoots.flatMap { it.sourceRoots }.map { relative(it.path) }.toSet()
  // Maps each source root that lies inside the build top to its relative path. If two roots share
  // a path, the later one wins. Keys that are absolute or start with ".." are dropped, so they are
  // never mirrored or matched.
  val existing = (source.contentRoots + test.contentRoots).flatMap { it.sourceRoots }
    .associateBy { relative(it.path) }.filterKeys { !it.isAbsolute && !it.startsWith("..") }
  val mirroredTests = mutableListOf<SoongSourceRoot>()
  val contentRoots = source.contentRoots.map { content ->
    val links = mutableListOf<Pair<Path, Path>>()
    // Breadth-first walk, starting from this content root's absolute, normalized directory.
    val pathsToCheck = ArrayDeque(listOf(androidBuildTop.resolve(content.path).normalize()))
    while (pathsToCheck.isNotEmpty()) {
      val path = pathsToCheck.removeFirst()
      val relativePath = path.relativeToOrSelf(androidBuildTop)
      // An existing source root is neither descended into nor treated as a symlink.
      if (relativePath in existing) continue
      if (Files.isSymbolicLink(path)) {
        // Records the pair (target, link), both relative to the build top. A dangling link fails
        // toRealPath and is skipped.
        runCatching { path.toRealPath() }.onSuccess { links += it.relativeToOrSelf(androidBuildTop) to relativePath }
        continue
      }
      // Directories that cannot be listed are skipped silently. Symlinked directories never reach
      // this line, because they are handled above.
      if (Files.isDirectory(path)) runCatching { path.listDirectoryEntries() }.onSuccess { pathsToCheck.addAll(it) }
    }
    // For each target, every existing root under it is copied beneath each link that points to it,
    // with its source files emptied. Example: link a/lnk pointing to b, with existing root b/src
    // gives a copy at a/lnk/src. Path.startsWith compares whole components, so target b matches
    // b/src but not bc/src.
    val mirrored = links.groupBy({ it.first }, { it.second }).flatMap { (target, symlinks) ->
      existing.filterKeys { it.startsWith(target) }.flatMap { (rootPath, root) ->
        symlinks.map { rootPath to root.copy(path = it.resolve(rootPath.relativeTo(target)), sourceFiles = emptyList()) }
      }
    }.filter { (_, root) -> root.path !in existing }
    // The split is decided by the original root's path, not the copy's.
    val (tests, production) = mirrored.partition { (rootPath, _) -> rootPath in testRoots }
    mirroredTests += tests.map { it.second }
    content.copy(sourceRoots = content.sourceRoots + production.map { it.second })
  }
  // Each mirrored test root becomes its own non-generated content root that holds only itself and
  // keeps its isJar flag.
  val testContent = mirroredTests.map { SoongContentRoot(it.path, listOf(it), isJar = it.isJar, isGenerated = false) }
  return copy(imls = imls.map {
    when (it.name) {
      SOURCE_IML_NAME -> it.copy(contentRoots = contentRoots)
      TEST_IML_NAME -> it.copy(contentRoots = it.contentRoots + testContent)
      else -> it
    }
  })
}

/**
 * Links the root rust-project.json to the ASfP-generated file, falling back to the Soong one. If
 * neither exists yet but a top-level Ninja file does, a dangling root symlink is removed.
 */
fun syncRustProjectSymlink(
  androidBuildTop: Path,
  cxxConfig: AsfpCxxProjectConfig,
): RustSymlinkOutcome {
  // Preference order: the ASfP-generated file, then Soong's out/soong/rust-project.json, then a
  // pending Ninja-based generation, then MISSING.
  val asfpRustProjectJson = AsfpCxxQuerySync.rustProjectJsonPath(cxxConfig.outDir)
  val rustProjectJson = cxxConfig.outDir.resolve("soong/rust-project.json")
  val symlink = androidBuildTop.resolve("rust-project.json")
  return when {
    Files.isRegularFile(asfpRustProjectJson) -> {
      AsfpCxxQuerySync.linkRootRustProjectJson(androidBuildTop, asfpRustProjectJson)
      RustSymlinkOutcome.ASFP_READY
    }
    Files.isRegularFile(rustProjectJson) -> {
      AsfpCxxQuerySync.linkRootRustProjectJson(androidBuildTop, rustProjectJson)
      RustSymlinkOutcome.SOONG_FALLBACK
    }
    cxxConfig.hasTopNinjaFile() -> {
      // Files.exists follows links, so a symlink that does not exist has a missing target. Only
      // such a dangling link is deleted, and a working link or a regular file is left alone.
      if (Files.isSymbolicLink(symlink) && !Files.exists(symlink)) {
        Files.deleteIfExists(symlink)
      }
      RustSymlinkOutcome.DEFERRED_TO_NATIVE_SETUP
    }
    else -> RustSymlinkOutcome.MISSING
  }
}

internal suspend fun SoongSyncTask.setupRust(step: SoongSyncTask.Step, androidProductOut: Path) {
  // Configures the native query sync even when Rust is disabled, so the C/C++ settings stay
  // current.
  val cxxConfig = configureRustForSync(project, asfpConfig, androidBuildTop, androidProductOut)
  if (!cxxConfig.rustEnabled) {
    val path = getAsfpConfigFile(project).path
    // The hyperlink opens the project config file at its first line and column.
    val info = LocalFileHyperlinkInfo(path, 0, 0)

    step.console.console.print(
      "\nRust is not enabled! To do so, please add \"rust\" to the \"other_languages\" field in your ",
      ConsoleViewContentType.NORMAL_OUTPUT,
    )
    step.console.printHyperlink("project config", info)
    step.console.print(".")
    // Ending the step here makes step() skip its default SUCCESS, so the node shows SKIPPED.
    step.end(Status.SKIPPED)
    return
  }

  val asfpRustProjectJson = AsfpCxxQuerySync.rustProjectJsonPath(cxxConfig.outDir)
  val symlink = androidBuildTop.resolve("rust-project.json")
  val outcome = syncRustProjectSymlink(androidBuildTop, cxxConfig)
  // Checked after linking and without following links. A regular file still sitting at the root
  // path means it was not replaced by a link, and the keep note is printed.
  val keptRegularFile = Files.isRegularFile(symlink, LinkOption.NOFOLLOW_LINKS)
  val keptNote =
    "\nKeeping the existing $symlink; remove it to use the generated rust-project.json."
  when (outcome) {
    RustSymlinkOutcome.ASFP_READY -> {
      if (keptRegularFile) step.console.print(keptNote)
      step.console.print("\nUsing ASfP Ninja-generated rust-project.json at: $asfpRustProjectJson")
      step.console.print("\nRust successfully enabled!")
    }
    RustSymlinkOutcome.SOONG_FALLBACK -> {
      step.console.print(if (keptRegularFile) keptNote else "\nSymlink created at: $symlink")
      step.console.print("\nRust successfully enabled!")
    }
    RustSymlinkOutcome.DEFERRED_TO_NATIVE_SETUP -> {
      step.console.print(
        "\nASfP Ninja-generated rust-project.json will be created at: $asfpRustProjectJson"
      )
      step.console.print("\nRust successfully enabled!")
    }
    RustSymlinkOutcome.MISSING -> {
      // A missing rust-project.json fails only this step. Nothing is thrown, so the sync goes on
      // to the later steps.
      AsfpCxxQuerySync.getInstance(project).settleOrRefreshAfterAbortedSync()
      step.console.printErr(
        "\nrust-project.json not found - Rust language support will not be enabled!"
      )
      step.end(Status.FAILURE)
    }
  }
}

private suspend fun <T> SoongSyncTask.Step.runStep(body: suspend SoongSyncTask.Step.() -> T): T {
  try {
    val result = body()
    if (!ended) end(Status.SUCCESS)

    return result
  } catch (e: CancellationException) {
    console.printErr("\nCancelled by user!")
    end(Status.CANCELLED)
    throw e
  } catch (e: Exception) {
    if (!ended) {
      if (e !is SoongTaskFailedException) {
        console.printErr(e.syncFailureText())
      }
      end(Status.FAILURE)
    }
    throw e
  }
}

/**
 * One sync run. The project config, build top and tool-window content are read once at
 * construction, and every step writes to that same content.
 */
class SoongSyncTask(
  val project: Project,
  val trigger: SoongSyncStats.Trigger,
  val job: SoongJobScheduler.JobHandle,
  val buildDependencies: Boolean = true,
) {
  /** Sync mode: selects the legacy single-IML flow or the per-module flow, and lazy generation. */
  private val mode = SyncMode.current()
  /**
   * Construction fails if the project has no ASfP config, before any tool-window state is touched.
   */
  val asfpConfig: AsfpProjectConfig =
    project.getAsfpConfig() ?: throw IllegalArgumentException("Project config not initialized")
  internal val content = SoongSyncContent.getInstance(project)
  private val rootConsole = content.rootConsole
  internal val androidBuildTop = project.getAndroidBuildTopPath()
  private val directoriesConfig = asfpConfig.directories
  private val modulesConfig = asfpConfig.modules
  internal val buildConfig = asfpConfig.buildConfig
  /**
   * Looked up on every access, not cached.
   */
  internal val executionManager
    get() = SoongExecutionManager.getInstance(project)

  suspend fun run(): SoongSyncResult {
    content.reset()
    content.activate()
    content.start()
    // Cleared before any Soong task of this run executes.
    executionManager.phoniesUnknown = false
    rootConsole.clear()
    rootConsole.print("Syncing project:\n")
    rootConsole.print("============================================")
    rootConsole.print(directoriesConfig.toString())
    rootConsole.print(modulesConfig.toString())
    rootConsole.print("============================================\n")

    // Runs every step inside one progress scope. preSyncPrep must come first, because both paths
    // need the product-out path it returns.
    return reportProgressScope { reporter ->
      // 1. Prep environment for sync + find build artifacts
      val androidProductOut = preSyncPrep(reporter)
      if (!mode.perModule) {
        runLegacy(reporter, androidProductOut)
      } else {
        runModular(reporter, androidProductOut)
      }
    }
  }
  
  /**
   * The module-info path must be relative to the build top, because it is passed to Soong as a
   * build goal. Example: top /w and product out /w/out/target/product/p give
   * out/target/product/p/module-info.json. A product out outside the build top raises an error
   * here, outside any step.
   */
  private suspend fun runLegacy(reporter: ProgressReporter, androidProductOut: Path): SoongSyncResult {
    // 2. Analyze the build graph
    val moduleInfoPath = androidProductOut
      .relativeToOrNull(androidBuildTop)
      ?.takeIf { !it.startsWith("..") }
      ?.resolve("module-info.json")
      ?: error(
        "ANDROID_PRODUCT_OUT ($androidProductOut) is not a descendant of " +
          "ANDROID_BUILD_TOP ($androidBuildTop)"
      )
    // Building module-info.json as the only goal makes Soong analyze the build graph and write the
    // file.
    analyzeBuildGraph(reporter, listOf(moduleInfoPath.toString()))
    // 3. Set up Rust
    setupRust(reporter, androidProductOut)
    // If the remaining steps do not complete, let the native query sync settle or refresh.
    var completed = false
    try {
      // 4. Merge the module info and build artifact metadata and regenerate
      val (mergedModuleInfo, ideaProject) = constructIdeaProject(reporter, androidProductOut)
      // 5. Build dependencies
      val buildStatus = buildDependencies(reporter) {
        // Runs only if the build step is not skipped. It gathers, with duplicates removed, the
        // Soong modules that every IML asks to build.
        ideaProject.imls.flatMap { it.soongModulesToBuild }.toSet()
      }
      // 6. Configure native project
      setupNative(reporter, androidProductOut)
      // 7. Done!
      return SoongSyncResult(
        asfpConfig = asfpConfig,
        androidProductOut = androidProductOut,
        moduleInfo = mergedModuleInfo,
        projectModel = ideaProject,
        buildStatus = buildStatus,
        soongBuildArtifactsLastModified = mergedModuleInfo.soongBuildArtifactsLastModified,
      ).also { completed = true }
    } finally {
      if (!completed) {
        AsfpCxxQuerySync.getInstance(project).settleOrRefreshAfterAbortedSync()
      }
    }
  }

  /**
   * Per-module sync: analyzes the build graph, loads the per-module project model, builds its
   * targets unless skipped and re-declares the generated modules, then sets up native support.
   */
  private suspend fun runModular(reporter: ProgressReporter, androidProductOut: Path): SoongSyncResult {
    // 2. Analyze the build graph
    analyzeBuildGraph(reporter, listOf("nothing"))
    // 3. Set up Rust.
    setupRust(reporter, androidProductOut)
    // If the remaining steps do not complete, let the native query sync settle or refresh.
    var completed = false
    try {
      // 4. Load the per-module project model.
      val result = constructPerModuleProject(reporter, androidProductOut)
      // 5. Build the targets and re-declare the generated modules.
      val buildStatus = buildDependencies(reporter, if (mode.lazy) "Generated files are built on request, from the editor." else null) {
        result.model.buildTargets()
      }
      // Generated modules are re-declared when the build step returns SUCCESS or FAILED. This
      // includes the case where there was nothing to build, which returns SUCCESS.
      if (buildStatus != BuildStatus.SKIPPED) {
        redeclareGenerated(result.model)
      }
      // 6. Set up C/C++ compile index.
      setupNative(reporter, androidProductOut)
      // 7. Done!
      return SoongSyncResult(
        asfpConfig,
        androidProductOut,
        null,
        null,
        buildStatus,
        mode,
        perModuleArtifactsLastModified(result),
      ).also { completed = true }
    } finally {
      if (!completed) {
        AsfpCxxQuerySync.getInstance(project).settleOrRefreshAfterAbortedSync()
      }
    }
  }
  
  /**
   * Adds and starts a tree node, prints message to it and runs body inside an indeterminate
   * progress step. If body has not ended the node itself, it is ended as SUCCESS, CANCELLED or
   * FAILURE depending on how body finishes, and any exception is rethrown. CancellationException
   * is caught first, so a cancellation is never marked as a failure.
   */
  private suspend fun <T> step(
    reporter: ProgressReporter,
    name: String,
    message: String,
    progress: String = message,
    body: suspend Step.() -> T,
  ): T {
    val step = Step(content.addStep(name))
    content.start(step.node)
    step.console.print(message)
    return reporter.indeterminateStep(progress) {
      try {
        step.body().also { if (!step.ended) step.end(Status.SUCCESS) }
      } catch (e: CancellationException) {
        if (!step.ended) {
          step.end(Status.CANCELLED)
        }
        throw e
      } catch (e: Throwable) {
        if (!step.ended) {
          step.end(Status.FAILURE)
        }
        throw e
      }
    }
  }
  
  /**
   * Runs the task against this sync's job and the step's console. Any status other than SUCCESS
   * becomes a SoongTaskFailedException carrying the lunch hint. step() then marks the node
   * FAILURE, and syncFailureText shows only that message.
   */
  private suspend fun runOrFail(
    step: Step,
    task: AbstractSoongTask,
    processListeners: List<ProcessListener> = emptyList(),
  ) {
    val res =
      executionManager.run(task, job, step.console, false, processListeners = processListeners)
    if (res.status != TaskStatus.SUCCESS) {
      throw SoongTaskFailedException(soongFailureMessage(asfpConfig.lunch, res.error))
    }
  }

  /** Captures `ANDROID_PRODUCT_OUT` from a task that prints it, failing the sync if it isn't set. */
  private suspend fun preSyncPrep(reporter: ProgressReporter): Path =
    step(reporter, name = "Pre-flight preparation", message = "Preparing to sync...") {
      // Prechecks run before any shell command. A PrecheckException fails this step with its
      // message alone.
      runPrechecks()
      var androidProductOut: Path? = null
      // Each output chunk is scanned for the first trimmed line that starts with the prefix. A
      // later matching chunk overwrites an earlier one, and an empty value is ignored. Example:
      // "ANDROID_PRODUCT_OUT=/w/out/target/product/p" yields /w/out/target/product/p.
      val listener = object : ProcessListener {
        override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
          event.text.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.startsWith("ANDROID_PRODUCT_OUT=") }
            ?.removePrefix("ANDROID_PRODUCT_OUT=")
            ?.takeIf { it.isNotEmpty() }
            ?.let { androidProductOut = Path.of(it) }
        }
      }
      val task = SoongCommandTask(
        project,
        listOf("echo ANDROID_PRODUCT_OUT=\$ANDROID_PRODUCT_OUT"),
      )
      runOrFail(
        this,
        task,
        processListeners = listOf(listener),
      )
      // When the variable is unset, echo prints an empty value, nothing is captured and the step
      // fails here.
      androidProductOut
        ?: error("ANDROID_PRODUCT_OUT not found in the build environment")
    }

  private suspend fun analyzeBuildGraph(reporter: ProgressReporter, targets: List<String>) {
    step(reporter, name = "Build graph analysis", message = "Analyzing build graph...") {
      runOrFail(this, SoongBuildTask(project, targets))
    }
  }

  private suspend fun setupRust(reporter: ProgressReporter, androidProductOut: Path) {
    step(reporter, name = "Rust setup", message = "Setting up Rust language support...", progress = "Setting up Rust...") {
      setupRust(this, androidProductOut)
    }
  }

  private suspend fun constructIdeaProject(
    reporter: ProgressReporter,
    androidProductOut: Path,
  ): Pair<MergedModuleInfo<*>, SoongIdeaProject> =
    step(reporter, name = "Project construction", message = "Constructing project...") {
      try {
        val mergedModuleInfo =
          BuildArtifactMergedModuleInfo(androidBuildTop = androidBuildTop, androidProductOut = androidProductOut)
        // Mirroring runs on the mapped project before it is applied, so the update, the
        // sync-manager notice and the Git roots all see the mirrored source roots.
        val targetProject = SingleImlProjectMapper(project).projectForModules(asfpConfig, mergedModuleInfo)
          .withSymlinkedSourceRoots()
        ProjectUpdater.getInstance(project).updateProject(targetProject)
        SoongSyncManager.getInstance(project).onSyncProjectApplied()
        VcsEditor(project).updateGitRoots(targetProject)
        console.print("\nProject updated successfully!")
        mergedModuleInfo to targetProject
      } catch (e: BpDepsNotFoundException) {
        // On missing build-graph artifacts, IdeaProjectConfigWriter runs on the EDT, and the user
        // is told to sync again.
        withContext(Dispatchers.EDT) {
          IdeaProjectConfigWriter(this@SoongSyncTask)()
        }
        console.printErr("Required build graph artifacts were not found!")
        console.print(
          "\nAttempting to mitigate by automatically adding environment variables: " +
            "SOONG_COLLECT_JAVA_DEPS and SOONG_COLLECT_CC_DEPS. Please sync again!"
        )
        // Ended explicitly, so step() does not overwrite the status. The exception is still
        // rethrown, which aborts the sync.
        end(Status.FAILURE)
        throw e
      }
    }

  /**
   * Loads the per-module project under the per-module project lock and notifies the sync manager
   * once the project is applied.
   */
  private suspend fun constructPerModuleProject(
    reporter: ProgressReporter,
    androidProductOut: Path,
  ): PerModuleProjectLoader.Result =
    step(reporter, name = "Project construction", message = "Constructing modular project...", progress = "Constructing project...") {
      val result =
        PerModuleProjectState.getInstance(project).lock.withLock {
          PerModuleProjectLoader(project).load(asfpConfig, mode.lazy, { str -> console.print(str) }, androidProductOut) { loaded ->
            if (mode.lazy) {
              val artifacts = perModuleArtifactsLastModified(loaded)
              val state = SoongSyncState(asfpConfig, androidProductOut, artifacts, System.currentTimeMillis(), mode)
              SoongSyncManager.getInstance(project).onLazyProjectApplied(state)
            }
            SoongSyncManager.getInstance(project).onSyncProjectApplied()
          }
        }
      console.print("\nProject updated successfully!")
      result
    }

  /**
   * Only the jdeps timestamp is carried. The other two fields are always 0.
   */
  private fun perModuleArtifactsLastModified(result: PerModuleProjectLoader.Result): SoongBuildArtifactsLastModified =
    SoongBuildArtifactsLastModified(0L, result.inputs.jdepsLastModified, 0L)

  /**
   * Re-declares all generated Soong modules.
   */
  private suspend fun redeclareGenerated(model: PerModuleProjectModel) {
    // Takes the same lock as project construction, so re-declaration cannot interleave with a
    // load.
    PerModuleProjectState.getInstance(project).lock.withLock {
      PerModuleProjectUpdater(project).applyGenerated(model, androidBuildTop, RequestedModules.ALL, model.buildTargets())
    }
  }

  /**
   * Builds the given targets in chunks, unless building is disabled or a skip reason is given.
   */
  private suspend fun buildDependencies(reporter: ProgressReporter, skipMessage: String? = null, targets: () -> Set<String>): BuildStatus = step(reporter, name = "Build dependencies", message = "Building dependencies...") {
    // A false buildDependencies flag or a given skipMessage skips the build. The step shows
    // SKIPPED and returns SKIPPED.
    if (!buildDependencies || skipMessage != null) {
      console.print(skipMessage ?: "Skipping build step...")
      end(Status.SKIPPED)
      return@step BuildStatus.SKIPPED
    }
    val moduleNames = targets()
    // An empty target set still shows SKIPPED on the node but returns SUCCESS. Callers that test
    // for SKIPPED therefore carry on.
    if (moduleNames.isEmpty()) {
      console.print("Nothing to build, proceeding...")
      end(Status.SKIPPED)
      return@step BuildStatus.SUCCESS
    }
    val goals = goalsFor(executionManager, moduleNames)
    console.print("Building ${moduleNames.size} targets as ${goals.size} goals...")
    var batches = 0
    var numTargetsBuilt = 0
    // Used only for the "batch N of M" console line.
    val batchCount = BuildGoals.chunks(goals, BuildGoals.MAX_GOALS_LENGTH).size
    val status =
      buildInChunks(
        executionManager,
        androidBuildTop,
        goals,
        { batch, listener ->
          batches++
          console.print("\nBuilding batch $batches of $batchCount ($numTargetsBuilt targets built so far)...")
          // Each batch is written to a goals file and run as one Soong task. Its status is what
          // buildInChunks receives.
          SoongBuildTask.withGoalsFile(project, batch.map { it.name }) { task ->
            executionManager.run(task, job, console, false, processListeners = listOf(listener)).status
          }
        },
        { batch, _ ->
          numTargetsBuilt += batch.size
        },
      )
    // Refreshes the whole build top in the VFS asynchronously, so built outputs become visible
    // whatever the build status.
    VfsUtil.markDirtyAndRefresh(
      /* async = */ true,
      /* recursive = */ true,
      /* reloadDocuments = */ true,
      androidBuildTop.toFile()
    )

    if (status == TaskStatus.SUCCESS) {
      console.print("\nAll dependencies successfully built!")
      BuildStatus.SUCCESS
    } else {
      console.printErr("\nSome dependencies failed to build - symbols may not all resolve!")
      end(Status.PARTIAL_SUCCESS)
      BuildStatus.FAILED
    }
  }

  private suspend fun setupNative(reporter: ProgressReporter, androidProductOut: Path) {
    step(reporter, name = "Native setup", message = "Setting up native project if applicable...", progress = "Native setup...") {
      val cxxConfig = asfpConfig.toCxxConfig(androidBuildTop, androidProductOut)
      val productName = cxxConfig.product
      val querySync = AsfpCxxQuerySync.getInstance(project)
      // Reconfigures the query sync with a config built from the current product out, before its
      // state is read.
      querySync.configureProject(cxxConfig)

      // Without Soong's top-level Ninja file there is nothing to index yet. The service is settled
      // and the step still ends as SUCCESS.
      if (!cxxConfig.hasTopNinjaFile()) {
        querySync.settleOrRefreshAfterAbortedSync()
        console.print(
          "\nConfigured C/C++ query sync for product '$productName' (Soong Ninja file not yet generated).",
        )
        return@step
      }

      try {
        querySync.ensureIndexFresh()
      } catch (e: CancellationException) {
        // If cancelled while the index is refreshing, the index build is stopped before the
        // cancellation propagates.
        querySync.cancelIndexBuild()
        throw e
      }

      // Read once, after ensureIndexFresh returns. The Failed and Cancelled states end this step
      // without throwing, so the sync itself still completes.
      when (val state = querySync.indexState.value) {
        AsfpCxxIndexState.Ready -> {
          console.print("\nNinja compile index ready for product '$productName'.")
          val rustProjectJson = AsfpCxxQuerySync.rustProjectJsonPath(cxxConfig.outDir)
          if (Files.exists(rustProjectJson)) {
            console.print("\nASfP rust-project.json ready at: $rustProjectJson")
          }
        }
        is AsfpCxxIndexState.Failed -> {
          console.printErr("\nNinja compile index failed for product '$productName': ${state.details}")
          end(Status.FAILURE)
        }
        AsfpCxxIndexState.NinjaNotGenerated ->
          console.print(
            "\nConfigured C/C++ query sync for product '$productName' (Soong Ninja file not yet generated).",
          )
        AsfpCxxIndexState.Cancelled -> {
          console.print("\nNinja compile index build for product '$productName' was cancelled.")
          end(Status.CANCELLED)
        }
        else ->
          console.print(
            "\nNinja compile index refresh for product '$productName' was superseded by a newer configuration.",
          )
      }
    }
  }

  /**
   * Wraps one tree node. ended lets step() and the step bodies avoid ending a node twice, and only
   * end() sets it.
   */
  inner class Step(val node: SoongSyncTaskTreeNode) {
    val console: SoongSyncConsoleView = node.consoleView
    var ended = false
      private set
    fun end(status: Status) {
      ended = true
      content.end(node, status)
    }
  }
}
