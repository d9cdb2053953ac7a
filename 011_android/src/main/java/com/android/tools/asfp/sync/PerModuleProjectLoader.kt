package com.android.tools.asfp.sync

import com.android.tools.asfp.config.AsfpProjectConfig
import com.android.tools.asfp.project.getAndroidBuildTopPath
import com.android.tools.asfp.projectSystem.AsfpSyncEvents
import com.android.tools.asfp.sdk.applyPreparedProjectSdk
import com.android.tools.asfp.sdk.prepareProjectSdk
import com.android.tools.asfp.sdk.SoongVariables
import com.android.tools.asfp.soong.VcsEditor
import com.android.tools.asfp.soong.graph.GraphInputs
import com.android.tools.asfp.soong.graph.SoongGraphLoader
import com.android.tools.asfp.soong.permodule.CachingPackageReader
import com.android.tools.asfp.soong.permodule.FilePackageReader
import com.android.tools.asfp.soong.permodule.PackageCache
import com.android.tools.asfp.soong.permodule.PackageReader
import com.android.tools.asfp.soong.permodule.PerModuleProjectMapper
import com.android.tools.asfp.soong.permodule.PerModuleProjectModel
import com.android.tools.asfp.soong.permodule.PerModuleProjectUpdater
import com.android.tools.asfp.soong.permodule.ProjectSelection
import com.android.tools.asfp.soong.permodule.RequestedModules
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Loads the Soong per-module IDE project model and applies it to the project.
 *
 * [load] maps the project ([map]) and then applies the mapped model ([apply]), using the caches
 * persisted in [SoongSyncStorage].
 */
class PerModuleProjectLoader(
  private val project: Project,
  private val androidBuildTop: Path,
  private val storage: SoongSyncStorage,
) {
  constructor(project: Project) : this(
    project,
    getAndroidBuildTopPath(project),
    SoongSyncManager.getInstance(project).syncStorage,
  )

  suspend fun load(
    config: AsfpProjectConfig,
    lazy: Boolean,
    log: (String) -> Unit = {},
    androidProductOut: Path? = null,
    onApplied: (Result) -> Unit = {},
  ): Result {
    // The mapped result is returned after it has been applied.
    val result = map(config, log, androidProductOut)
    apply(result, lazy, log, onApplied)
    return result
  }

  /**
   * Maps the project defined by [config] into an IDE model (step one of [load]).
   *
   * Runs on the IO dispatcher; it builds the module graph, maps the project and persists the
   * package cache, without modifying the project state.
   *
   * @param log runs off the EDT
   */
  suspend fun map(
    config: AsfpProjectConfig,
    log: (String) -> Unit = {},
    androidProductOut: Path? = null,
  ): Result = withContext(Dispatchers.IO) {
    val context = currentCoroutineContext()
    // runInterruptible takes a plain, non-suspending block, so the job is captured here for the
    // mapper's cancellation check.
    val job = context.job

    val graph = log.timed("Loaded the Soong module graph") {
      runInterruptible { SoongGraphLoader.load(androidBuildTop) }
    }
    log("  ${graph.modules.size} Soong modules")

    val packageCacheFile = storage.storageDir.resolve(PACKAGE_CACHE)
    val physicalReader: PackageReader = FilePackageReader(androidBuildTop)
    val packages = CachingPackageReader(
      physicalReader,
      androidBuildTop,
      PackageCache.load(packageCacheFile),
    )
    val model = log.timed("Mapped the project") {
      runInterruptible {
        // The mapper calls this callback as it works, so a cancelled job stops it with a
        // CancellationException instead of letting it finish.
        PerModuleProjectMapper(graph, ProjectSelection.from(config), packages)
          .map { job.ensureActive() }
      }
    }
    log("  ${model.modules.size} IDE modules, ${model.libraries.size} libraries")

    // If the cache cannot be saved, the failure is only logged and the mapped result is still
    // returned. The next run then reads the last saved cache.
    try {
      packages.cache.save(packageCacheFile)
    }
    catch (e: Exception) {
      LOG.warn("Failed to save the package cache to $packageCacheFile", e)
    }

    // An explicit androidProductOut wins. Otherwise the last sync state is used, and any failure
    // to read it is treated as null.
    val resolvedProductOut = androidProductOut
                             ?: runCatching { SoongSyncManager.getInstance(project).syncState?.androidProductOut }.getOrNull()

    val outDir = config.resolveOutDir(androidBuildTop, resolvedProductOut)

    Result(graph.inputs, model, outDir, config.lunch)
  }

  /**
   * Applies a [mapped][map] [result] to the project (step two of [load]).
   */
  suspend fun apply(
    result: Result,
    lazy: Boolean,
    log: (String) -> Unit = {},
    onApplied: (Result) -> Unit = {},
  ) {
    val model = result.model
    // In lazy mode, only the modules requested in the previous sync are loaded.
    val requestedModules = if (lazy) {
      RequestedModules.of(storage.requestedModules.load())
    }
    else {
      RequestedModules.ALL
    }
    val updater = PerModuleProjectUpdater(project)
    log.timed("Updated the workspace model") {
      val prepared = updater.prepare(model, androidBuildTop, requestedModules, result.outDir)

      // Drop the cached Soong variables before the SDK is prepared.
      SoongVariables.invalidateCache(androidBuildTop)

      // The SDK is prepared before the non-cancellable section, so cancellation can still stop
      // this step.
      val preparedSdk = withContext(Dispatchers.IO) {
        prepareProjectSdk(project, androidBuildTop, result.lunch, result.outDir)
      }
      // Once started, the commit is not cancelled halfway.
      withContext(NonCancellable) {
        // Under NonCancellable, disposal has to be checked and reported by hand. Once this check
        // passes, nothing below can be cancelled.
        if (project.isDisposed) throw CancellationException("The project is disposed")

        // The SDK and the stored result change in the same commit as the workspace model.
        updater.commit(prepared) {
          if (preparedSdk != null) applyPreparedProjectSdk(project, preparedSdk)
          PerModuleProjectState.getInstance(project).result = result
        }

        onApplied(result)

        // Notify listeners that the model has been applied.
        AsfpSyncEvents.modelApplied(project)
      }
    }

    val sourceDirs = model.modules.values.flatMap { module ->
      module.sourceRoots.map { if (it.isFile) it.path.parent ?: it.path else it.path }
    }
    // This runs outside NonCancellable and only after a successful commit.
    log.timed("Updated Git roots") {
      VcsEditor(project).updateGitRoots(androidBuildTop, sourceDirs)
    }
  }

  /**
   * Wall-clock time in ms. If the block throws, nothing is logged.
   */
  private inline fun <T> ((String) -> Unit).timed(what: String, block: () -> T): T {
    val start = System.currentTimeMillis()
    return block().also { invoke("$what in ${System.currentTimeMillis() - start} ms") }
  }

  class Result(
    val inputs: GraphInputs,
    val model: PerModuleProjectModel,
    /** The resolved Soong output directory for the project. */
    val outDir: Path = inputs.jdeps.parent?.parent ?: Path.of("out"),
    /** Requested lunch target. */
    val lunch: String? = null,
  )

  companion object {
    private val LOG = Logger.getInstance(PerModuleProjectLoader::class.java)

    const val PACKAGE_CACHE = "packages.txt"
  }
}
