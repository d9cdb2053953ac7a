/*
 * Runs one Soong project sync as a fixed chain of steps, each shown as its own node with a console
 * in the sync tool window. A first shell step asks the build environment for the page size and
 * ANDROID_PRODUCT_OUT through process listeners that are handed this task. Later steps read the
 * lateinit fields androidProductOut, mergedModuleInfo and ideaProject, so the order in run
 * matters. The dependency step builds targets in chunked batches. run returns the config, product
 * out path, merged module info and build status together.
 */
package com.android.tools.asfp.sync

import com.android.tools.asfp.project.AsfpProjectManager
import com.android.tools.asfp.soong.LanguageAwareModuleInfo
import com.android.tools.asfp.soong.MergedModuleInfo
import com.android.tools.asfp.soong.PrecheckException
import com.android.tools.asfp.soong.SoongIdeaProject
import com.android.tools.asfp.soong.runPrechecks
import com.android.tools.asfp.soong.build.SoongBuildTask
import com.android.tools.asfp.soong.build.SoongExecutionManager
import com.android.tools.asfp.soong.build.TaskStatus
import com.android.tools.asfp.toolwindow.SoongSyncConsoleView
import com.android.tools.asfp.toolwindow.SoongSyncContent
import com.android.tools.asfp.toolwindow.SoongSyncTaskTreeNode
import com.google.wireless.android.sdk.stats.SoongSyncStats
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.platform.util.progress.ProgressReporter
import com.intellij.platform.util.progress.reportProgressScope
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.io.path.deleteIfExists
import kotlin.io.path.relativeToOrNull
import kotlin.properties.Delegates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Class for managing sync tasks.
 */
internal data class SoongSyncTask(
  val project: Project,
  val trigger: SoongSyncStats.Trigger,
  val buildDependencies: Boolean = true,
  val uuid: UUID = UUID.randomUUID()
) : Disposable {
  override fun dispose() {
  }

  /**
   * Evaluated at construction, so a project without config fails to create a task with
   * IllegalArgumentException before any tool window step starts.
   */
  val asfpConfig = AsfpProjectManager.getInstance(project).getAsfpConfig()
    ?: throw IllegalArgumentException("Project config not initialized")
  internal val content = SoongSyncContent.getInstance(project)
  private val rootConsole = content.rootConsole

  internal val androidBuildTop = Path.of(asfpConfig.repo)
  private val directoriesConfig = asfpConfig.directories
  private val modulesConfig = asfpConfig.modules
  internal val buildConfig = asfpConfig.buildConfig

  /**
   * Shell argument budget in bytes; with the default 131072, buildDependencies subtracts 10,000
   * and packs chunks of up to 121072 characters.
   */
  internal var maxArgStrlen = 128 * 1024
  internal lateinit var androidProductOut: Path
  internal lateinit var mergedModuleInfo: MergedModuleInfo<*>
  internal lateinit var ideaProject: SoongIdeaProject
  /**
   * The notNull delegate throws if read before assignment. Every normal exit of buildDependencies
   * assigns it, and run reads it only after that step has finished.
   */
  private var buildStatus by Delegates.notNull<BuildStatus>()

  /**
   * Any step that throws propagates out of reportProgressScope, so the later steps are skipped and
   * no result is returned.
   */
  suspend fun run(): SoongSyncResult {
    content.reset()
    content.activate()
    content.start()

    rootConsole.clear()
    rootConsole.print("Syncing project:\n")
    rootConsole.print("============================================")
    rootConsole.print(directoriesConfig.toString())
    rootConsole.print(modulesConfig.toString())
    rootConsole.print("============================================\n")

    reportProgressScope {
      preSyncPrep(it)
      refreshmod(it)
      setupRust(it)
      constructIdeaProject(it)
      buildDependencies(it)
      setupNative(it)
    }

    return SoongSyncResult(
      asfpConfig,
      androidProductOut,
      mergedModuleInfo,
      buildStatus
    )
  }

  private suspend fun preSyncPrep(progressReporter: ProgressReporter) {
    val node = content.addStep("Pre-flight preparation")
    content.start(node)
    val console = node.consoleView
    console.print("Preparing to sync...")

    progressReporter.indeterminateStep("Preparing to sync...") {
      try {
        runPrechecks()

        // `$(` is not a Kotlin template, so the command substitution reaches the shell unchanged.
        val getconfPagesizeCmd = "echo PAGESIZE=$(getconf PAGESIZE)"
        // The escaped dollar keeps Kotlin from interpolating, so the shell expands the variable.
        val soongAndroidProductOutCmd = "echo ANDROID_PRODUCT_OUT=\$ANDROID_PRODUCT_OUT"
        val task = SoongBuildTask(
          project = project,
          sessionID = uuid,
          targets = emptyList(),
          cmds = listOf(getconfPagesizeCmd, soongAndroidProductOutCmd),
        )
        val pagesizeProcessListener = PagesizeProcessListener(this@SoongSyncTask, console)
        val androidProductOutProcessListener = AndroidProductOutProcessListener(this@SoongSyncTask, console)
        // asynchronous = false plus await makes the step wait for the shell output before
        // refreshmod needs androidProductOut.
        val res = SoongExecutionManager.getInstance(project).execute(
          task,
          console,
          asynchronous = false,
          processListeners = listOf(pagesizeProcessListener, androidProductOutProcessListener),
        ).await()

        // A non-success status is turned into an exception so the generic catch below marks the
        // node FAILURE and stops the sync.
        if (res.status != TaskStatus.SUCCESS) {
          throw IllegalArgumentException("Error: ${res.error ?: "Unknown error"}")
        }

        content.end(node, SoongSyncTaskTreeNode.Status.SUCCESS)
      } catch (e: PrecheckException) {
        console.printErr(e.localizedMessage)
        content.end(node, SoongSyncTaskTreeNode.Status.FAILURE)
        throw e
      } catch (e: CancellationException) {
        content.end(node, SoongSyncTaskTreeNode.Status.CANCELLED)
        SoongExecutionManager.getInstance(project).stop()
        throw e
      } catch (e: Exception) {
        console.printErr(e.stackTraceToString())
        content.end(node, SoongSyncTaskTreeNode.Status.FAILURE)
        throw e
      }
    }
  }

  private suspend fun refreshmod(progressReporter: ProgressReporter) {
    val node = content.addStep("Build graph analysis")
    content.start(node)
    val console = node.consoleView
    console.print("Analyzing build graph...")

    progressReporter.indeterminateStep("Analyzing build graph...") {
      try {
        // The product out path is made relative to the build top to form the build target. For
        // example, /src/out/target/product/x under /src gives
        // out/target/product/x/module-info.json. A path outside the tree yields null and aborts.
        val path = androidProductOut.relativeToOrNull(androidBuildTop)
          ?: throw IllegalStateException("ANDROID_PRODUCT_OUT ($androidProductOut) is not a descendant of ANDROID_BUILD_TOP ($androidBuildTop)")
        val task = SoongBuildTask(
          project = project,
          sessionID = uuid,
          targets = listOf(path.resolve("module-info.json").toString()),
        )
        val res = SoongExecutionManager.getInstance(project).execute(
          task,
          console,
          asynchronous = false,
        ).await()

        if (res.status != TaskStatus.SUCCESS) {
          throw IllegalArgumentException("Error: ${res.error ?: "Unknown error"}")
        }
        content.end(node, SoongSyncTaskTreeNode.Status.SUCCESS)
      } catch (e: CancellationException) {
        content.end(node, SoongSyncTaskTreeNode.Status.CANCELLED)
        SoongExecutionManager.getInstance(project).stop()
        throw e
      } catch (e: Exception) {
        console.printErr(e.stackTraceToString())
        content.end(node, SoongSyncTaskTreeNode.Status.FAILURE)
        throw e
      }
    }
  }

  private suspend fun setupRust(progressReporter: ProgressReporter) {
    val node = content.addStep("Rust setup")
    content.start(node)
    val console = node.consoleView
    console.print("Setting up Rust language support...")

    // The step body comes from setupRustStep, which receives the node so it can close the node
    // itself.
    progressReporter.indeterminateStep("Setting up Rust...", setupRustStep(console, node))
  }

  private suspend fun constructIdeaProject(progressReporter: ProgressReporter) {
    val node = content.addStep("Project construction")
    content.start(node)
    val console = node.consoleView
    console.print("Constructing project...")

    progressReporter.indeterminateStep("Constructing project...", constructIdeaProjectStep(console, node))
  }

  private suspend fun buildDependencies(progressReporter: ProgressReporter) {
    val node = content.addStep("Build dependencies")
    content.start(node)
    val console = node.consoleView
    console.print("Building dependencies...")

    progressReporter.indeterminateStep("Building dependencies...") {
      try {
        if (!buildDependencies) {
          console.print("Skipping build step...")
          content.end(node, SoongSyncTaskTreeNode.Status.SKIPPED)
          buildStatus = BuildStatus.SKIPPED
          return@indeterminateStep
        }

        // Modules requested by several imls are deduplicated by the set, so each is built once.
        val targets = ideaProject.imls.flatMap { it.soongModulesToBuild }.toSet()
        if (targets.isEmpty()) {
          console.print("Nothing to build, proceeding...")
          content.end(node, SoongSyncTaskTreeNode.Status.SKIPPED)
          buildStatus = BuildStatus.SUCCESS
          return@indeterminateStep
        }

        // Split available modules into chunks so we don't hit any ARG_MAX limits
        val maxArgStrlen = maxArgStrlen - 10_000 // leave headroom below the limit
        val moduleChunks = splitModulesIntoChunks(targets, maxArgStrlen)

        // Write modules to temp files
        val chunkFiles = moduleChunks.map {
          // Each chunk's targets go into a temp file, joined by spaces. The pair keeps the file
          // and its target count for batch labels.
          val path = Files.createTempFile(null, null)
          Files.write(
            path,
            it.joinToString(" ").toByteArray()
          )
          path to it.size
        }

        // Pluralises the batch word, e.g. "Building 800 targets in 2 batches...".
        console.print("Building ${targets.size} targets in ${chunkFiles.size} batch${if (chunkFiles.size == 1) "" else "es"}...")

        // Incremented after each batch
        var numTargetsBuilt = 0

        // Run each chunk individually on the shell in sequence, instead of the entire giant command line
        var success = true
        try {
        // Labels are cumulative ranges: chunks of 500 and 300 become "Batch 1: targets 1-500" and
        // "Batch 2: targets 501-800".
        chunkFiles.forEachIndexed { i, (file, size) ->
          // Batch level console
          val batchNode = SoongSyncTaskTreeNode(
            "Batch ${i + 1}: targets ${numTargetsBuilt + 1}-${numTargetsBuilt + size}",
            SoongSyncConsoleView.create(project, "Batch ${i + 1}")
          ).also { content.addChild(node, it) }
          content.start(batchNode)
          val batchConsole = batchNode.consoleView

          val task = SoongBuildTask(
            project = project,
            sessionID = uuid,
            targets = listOf("$(< $file)"),
            globalFlags = listOf("-k"),
          )

          val res = try {
            SoongExecutionManager.getInstance(project).execute(
              task,
              batchConsole,
              listener = "Building batch ${i + 1}",
              message = "Building batch ${i + 1}: targets ${numTargetsBuilt + 1}-${numTargetsBuilt + size}...",
            ).await()
          } catch (e: CancellationException) {
            content.end(batchNode, SoongSyncTaskTreeNode.Status.CANCELLED)
            SoongExecutionManager.getInstance(project).stop()
            throw e
          } catch (e: Exception) {
            batchConsole.printErr(e.stackTraceToString())
            content.end(batchNode, SoongSyncTaskTreeNode.Status.FAILURE)
            throw e
          } finally {
            numTargetsBuilt += size
            file.deleteIfExists()
          }
          // A finished batch with a non-success status is only marked on its node; later batches
          // still run.
          val status = when (res.status) {
            TaskStatus.SUCCESS -> SoongSyncTaskTreeNode.Status.SUCCESS
            TaskStatus.CANCELLED -> SoongSyncTaskTreeNode.Status.CANCELLED
            else -> SoongSyncTaskTreeNode.Status.FAILURE
          }
          content.end(batchNode, status)
          // One failed batch makes the whole step PARTIAL_SUCCESS and buildStatus FAILED below.
          success = success && res.status == TaskStatus.SUCCESS
        }
        } finally {
          // Cleans up files of batches that never ran when an exception escapes the loop.
          // deleteIfExists tolerates files already removed.
          chunkFiles.forEach { (file, _) -> file.deleteIfExists() }
        }

        if (success) {
          console.print("\nAll dependencies successfully built!")
          content.end(node, SoongSyncTaskTreeNode.Status.SUCCESS)
          buildStatus = BuildStatus.SUCCESS
        } else {
          console.printErr("\nSome dependencies failed to build - symbols may not all resolve!")
          content.end(node, SoongSyncTaskTreeNode.Status.PARTIAL_SUCCESS)
          buildStatus = BuildStatus.FAILED
        }

        // Make sure new build outputs get refreshed
        VfsUtil.markDirtyAndRefresh(true, true, true, androidBuildTop.toFile())
      } catch (e: CancellationException) {
        console.printErr("\nCancelled by user!")
        content.end(node, SoongSyncTaskTreeNode.Status.CANCELLED)
        // buildStatus is still assigned before rethrowing, even though run will not return a
        // result on this path.
        buildStatus = BuildStatus.FAILED
        throw e
      } catch (e: Exception) {
        console.printErr(e.stackTraceToString())
        content.end(node, SoongSyncTaskTreeNode.Status.FAILURE)
        buildStatus = BuildStatus.FAILED
        throw e
      }
    }
  }

  private suspend fun setupNative(progressReporter: ProgressReporter) {
    val node = content.addStep("Native setup")
    content.start(node)
    val console = node.consoleView
    console.print("Setting up native project if applicable...")

    progressReporter.indeterminateStep("Native setup...") {
      try {
        // Only C/C++ module info is kept from every Soong module of every iml, deduplicated by the
        // set.
        val ccModules = ideaProject.imls
          .flatMap { it.soongModules }
          .map { mergedModuleInfo.moduleInfoFor(it) }
          .filterIsInstance<LanguageAwareModuleInfo.CcModuleInfo>()
          .toSet()

        // Native setup runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
          setupNativeModules(console, ccModules)
        }
        content.end(node, SoongSyncTaskTreeNode.Status.SUCCESS)
      } catch (e: CancellationException) {
        console.printErr("\nCancelled by user!")
        content.end(node, SoongSyncTaskTreeNode.Status.CANCELLED)
        throw e
      } catch (e: Exception) {
        console.printErr(e.stackTraceToString())
        content.end(node, SoongSyncTaskTreeNode.Status.FAILURE)
        throw e
      }
    }
  }

  companion object {
    /**
     * The factory always assigns a fresh random UUID, which the build tasks use as their session
     * ID.
     */
    @JvmStatic
    fun create(
      project: Project,
      trigger: SoongSyncStats.Trigger,
      buildDependencies: Boolean = true
    ) = SoongSyncTask(project, trigger, buildDependencies)
  }
}
