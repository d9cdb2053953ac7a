package com.android.tools.asfp.projectSystem.preview

import com.android.tools.asfp.project.getAndroidBuildTopPathOrNull
import com.android.tools.asfp.projectSystem.AsfpCacheRoots
import com.android.tools.asfp.projectSystem.AsfpPreviewModules
import com.android.tools.asfp.projectSystem.AsfpResourceIdManager
import com.android.tools.asfp.soong.render.FastCompileCancellation
import com.android.tools.asfp.soong.render.FastCompileResult
import com.android.tools.asfp.soong.render.RMode
import com.android.tools.asfp.soong.render.RenderInputs
import com.android.tools.asfp.soong.render.RenderPlan
import com.android.tools.asfp.soong.render.SoongFastPreviewCompiler
import com.android.tools.asfp.soong.render.materialize
import com.android.tools.asfp.sync.PerModuleProjectState
import com.android.tools.idea.projectsystem.ProjectSystemBuildManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceIfCreated
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Consumer
import java.util.zip.ZipFile
import org.jetbrains.android.uipreview.StudioModuleClassLoaderManager

/**
 * The preview's state per module, kept between previews and dropped when a sync ends (the synced model may then give
 * other render plans and R class jars).
 */
@Service(Service.Level.PROJECT)
class AsfpPreviewStateCache(private val project: Project) {
  /** Whether each module's preview uses a dynamic R, by module name, for the R class jar it was decided with. */
  private val dynamicR = ConcurrentHashMap<String, Pair<Path, Boolean>>()

  /** What the last fast preview made of each module, by module name. */
  private val states = ConcurrentHashMap<String, ModuleState>()

  /** The R class jars each module's compiled resource ids were last read from. */
  private val seededRJars = ConcurrentHashMap<String, List<Path>>()

  /** The modules previewed most recently, which a build of the project rebuilds. */
  private val activeModules = ActiveModulesMap()

  private val compiling = AtomicInteger()

  /** How a module's fast preview compile went. */
  enum class FastStatus { UP_TO_DATE, COMPILED, NEEDS_BUILD, FAILED, UNAVAILABLE }

  /** A module's render inputs and what the fast preview compiler made of them. */
  data class ModuleState(
    val inputs: RenderInputs,
    val fastStatus: FastStatus,
    val fastStatusReason: String? = null,
    val fastMissingGoals: List<String> = emptyList(),
    val staleUpstream: List<String> = emptyList(),
    val compilerDiagnostics: String? = null,
    val didFastCompile: Boolean = false,
    val overlayJar: Path? = null,
    val unbuiltOverlaidModules: List<String> = emptyList(),
    val lastBuildStatus: ProjectSystemBuildManager.BuildStatus? = null,
  )

  /** Told of each module's fast preview outcome; [artifactsChanged] when the classes it renders from changed. */
  fun interface FastPreviewListener {
    fun fastPreviewCompiled(moduleName: String, status: ProjectSystemBuildManager.BuildStatus, artifactsChanged: Boolean)
  }

  /** Whether a fast preview compile is running. */
  val isCompiling: Boolean
    get() = compiling.get() > 0

  /** The modules previewed most recently, the latest last. */
  fun activeModuleNames(): List<String> = synchronized(activeModules) { activeModules.keys.toList() }

  /**
   * Whether the preview of [moduleName] renders with a dynamic (library-style, non-final) R class rather than the
   * compiled one in [rClassJar]: when its render plan asks for library-style R, or when no compiled R class jar is on
   * disk to load.
   */
  fun shouldUseDynamicR(moduleName: String, rClassJar: Path, renderPlan: RenderPlan?): Boolean {
    dynamicR[moduleName]?.takeIf { it.first == rClassJar }?.let { return it.second }
    val dynamic = renderPlan?.rMode == RMode.LIBRARY || !Files.isRegularFile(rClassJar)
    dynamicR[moduleName] = rClassJar to dynamic
    return dynamic
  }

  /** The module that renders [moduleName]'s previews. */
  fun resolveEffectiveModuleName(moduleName: String): String =
    AsfpPreviewModules.getInstance(project).effectiveModule(moduleName)

  /** The render plan the synced model gives [moduleName], if it is an Android module with one. */
  fun getPlan(moduleName: String): RenderPlan? =
    PerModuleProjectState.getInstance(project).result?.model?.modules?.get(moduleName)?.android?.renderPlan

  /** The state of [moduleName], else of the module that renders it. */
  fun getState(moduleName: String): ModuleState? = states[moduleName] ?: states[resolveEffectiveModuleName(moduleName)]

  /** The state recorded under [moduleName] itself. */
  fun peekState(moduleName: String): ModuleState? = states[moduleName]

  /** The jar of the classes the last fast compile of [moduleName] made. */
  fun overlayJarFor(moduleName: String): Path? = getState(moduleName)?.overlayJar

  /** Where the fast preview of the checkout at [buildTop] compiles. */
  fun resolveFastPreviewCacheDir(buildTop: Path): Path = AsfpCacheRoots.forCheckout(buildTop).fastPreview

  /**
   * Resolves the render inputs of [moduleName] from its render plan and compiles its changed sources with the fast
   * preview compiler; null when the module has no render plan or the project no build top. With [publish], the outcome
   * is told on [FAST_PREVIEW_TOPIC].
   */
  fun refreshModuleWithFastPreview(moduleName: String, publish: Boolean, cancellation: FastCompileCancellation): ModuleState? {
    val buildTop = project.getAndroidBuildTopPathOrNull() ?: return null
    val plan = getPlan(moduleName) ?: return null
    synchronized(activeModules) { activeModules[moduleName] = true }
    compiling.incrementAndGet()
    try {
      val cacheDir = resolveFastPreviewCacheDir(buildTop)
      val inputs = plan.materialize(buildTop, AsfpCacheRoots.forCheckout(buildTop).aarExtractor())
      val previous = states[moduleName]?.lastBuildStatus
      val state = when (val result = SoongFastPreviewCompiler.compileIfNeeded(buildTop, cacheDir, plan, inputs, cancellation = cancellation)) {
        is FastCompileResult.UpToDate ->
          ModuleState(inputs, FastStatus.UP_TO_DATE, staleUpstream = result.staleUpstream, overlayJar = result.overlayJar)
        is FastCompileResult.Compiled ->
          ModuleState(inputs, FastStatus.COMPILED, staleUpstream = result.staleUpstream, didFastCompile = true,
                      overlayJar = result.overlayJar)
        is FastCompileResult.NeedsFullBuild ->
          ModuleState(inputs, FastStatus.NEEDS_BUILD, fastStatusReason = result.reason, fastMissingGoals = result.goals)
        is FastCompileResult.CompilationFailed ->
          ModuleState(inputs, FastStatus.FAILED, compilerDiagnostics = result.rawOutput, staleUpstream = result.staleUpstream)
        is FastCompileResult.Busy ->
          ModuleState(inputs, FastStatus.UNAVAILABLE, fastStatusReason = "another fast preview compile holds ${result.lockFile}")
      }.copy(lastBuildStatus = previous)
      states[moduleName] = state
      if (publish) {
        val status = if (state.fastStatus == FastStatus.FAILED) ProjectSystemBuildManager.BuildStatus.FAILED
                     else ProjectSystemBuildManager.BuildStatus.SUCCESS
        project.messageBus.syncPublisher(FAST_PREVIEW_TOPIC).fastPreviewCompiled(moduleName, status, state.didFastCompile)
      }
      return state
    }
    finally {
      compiling.decrementAndGet()
    }
  }

  /**
   * Records the preview build of [moduleNames]: with [builtWithSoong] and success, the fast preview compiler learns that
   * [builtGoals] are built. The outcome is told on [FAST_PREVIEW_TOPIC]; the build manager, which the Soong job told
   * already, does not repeat it.
   */
  fun recordPreviewBuildResult(
    moduleNames: List<String>,
    status: ProjectSystemBuildManager.BuildStatus,
    builtWithSoong: Boolean,
    builtGoals: Set<String>,
  ) {
    val buildTop = project.getAndroidBuildTopPathOrNull()
    for (name in moduleNames) {
      if (builtWithSoong && status == ProjectSystemBuildManager.BuildStatus.SUCCESS && buildTop != null) {
        getPlan(name)?.let { SoongFastPreviewCompiler.markBuilt(buildTop, resolveFastPreviewCacheDir(buildTop), it, builtGoals) }
      }
      states.computeIfPresent(name) { _, state -> state.copy(lastBuildStatus = status) }
    }
    if (project.isDisposed) return
    if (builtWithSoong) soongReportedStatus.set(status)
    try {
      val publisher = project.messageBus.syncPublisher(FAST_PREVIEW_TOPIC)
      moduleNames.forEach { publisher.fastPreviewCompiled(it, status, status == ProjectSystemBuildManager.BuildStatus.SUCCESS) }
    }
    finally {
      soongReportedStatus.remove()
    }
  }

  /** The previews load [moduleName]'s classes afresh. */
  fun invalidateModuleClassLoaders(moduleName: String) {
    ModuleManager.getInstance(project).findModuleByName(moduleName)?.let { StudioModuleClassLoaderManager.get().clearCache(it) }
  }

  /**
   * Gives [module]'s resource id manager the ids compiled into the R classes of its render inputs, once for each set
   * of R class jars.
   */
  fun ensureCompiledIdsSeededIfNeeded(module: Module) {
    val rJars = getState(module.name)?.inputs?.rClassJars?.filter { Files.isRegularFile(it) } ?: return
    if (rJars.isEmpty() || seededRJars[module.name] == rJars) return
    val manager = AsfpResourceIdManager.ensureInstalled(module) ?: return
    manager.resetCompiledIds(Consumer { parser ->
      for (jar in rJars) {
        ZipFile(jar.toFile()).use { zip ->
          for (entry in zip.entries().asSequence().filter { it.name == "R.class" || it.name.endsWith("/R.class") }) {
            val prefix = entry.name.removeSuffix("R.class")
            parser.parseBytecode(zip.getInputStream(entry).use { it.readAllBytes() }) { internalName ->
              zip.getEntry(prefix + internalName.substringAfterLast('/') + ".class")?.let { inner ->
                zip.getInputStream(inner).use { it.readAllBytes() }
              } ?: ByteArray(0)
            }
          }
        }
      }
    })
    seededRJars[module.name] = rJars
  }

  /** A sync ended: what was decided from the previous model is dropped. */
  fun onSyncEnded() {
    dynamicR.clear()
    states.clear()
    seededRJars.clear()
  }

  companion object {
    /** Each module's fast preview outcome. */
    @JvmField
    val FAST_PREVIEW_TOPIC: Topic<FastPreviewListener> = Topic.create("ASfP fast preview", FastPreviewListener::class.java)

    /** The status the Soong job of the preview build being recorded reported already. */
    private val soongReportedStatus = ThreadLocal<ProjectSystemBuildManager.BuildStatus?>()

    /** Whether a fast preview outcome of [status] only repeats what the preview build's Soong job reported. */
    fun isSuppressingBuildManagerEcho(status: ProjectSystemBuildManager.BuildStatus): Boolean =
      soongReportedStatus.get() == status

    fun getInstance(project: Project): AsfpPreviewStateCache = project.service()

    /** The cache, if the project has made it already. */
    fun getInstanceIfCreated(project: Project): AsfpPreviewStateCache? = project.serviceIfCreated()
  }
}
