/*
 * Supplies the Kotlin analysis inputs that preview rendering and Live Edit ask for: library and
 * boot classpaths, class bytes for a name, and compiler options for a file. Each request maps a
 * file to a module and then picks a "state module" in the per-project AsfpPreviewStateCache
 * through resolveStateModule. That module's prepared inputs and render plan feed a
 * SoongFastPreviewCompiler compile contract. When there is no prepared state or plan, the code
 * falls back to the IDE's own module roots, SDK roots and module name. The only field is the build
 * target reference, whose module is the fallback target throughout.
 */
package com.android.tools.asfp.projectSystem.preview

import com.android.tools.asfp.project.getAndroidBuildTopPath
import com.android.tools.asfp.project.getAndroidBuildTopPathOrNull
import com.android.tools.asfp.projectSystem.AsfpPreviewModules
import com.android.tools.asfp.soong.render.SoongFastPreviewCompiler
import com.android.tools.asfp.sync.PerModuleProjectState
import com.android.tools.idea.projectsystem.ClassContent
import com.android.tools.idea.run.deployment.liveedit.configureCompilerOptions
import com.android.tools.idea.run.deployment.liveedit.tokens.ApplicationLiveEditServices
import com.android.tools.idea.run.deployment.liveedit.tokens.DesugarConfigs
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.kotlin.analysis.api.components.KaCompilationOptionsBuilder
import org.jetbrains.kotlin.idea.base.util.module
import org.jetbrains.kotlin.psi.KtFile

/** Provides ASFP-owned Kotlin code analysis dependencies for preview rendering. */
internal class AsfpApplicationLiveEditServices(private val buildTargetReference: AsfpBuildTargetReference) :
  ApplicationLiveEditServices {
  /**
   * Immutable holder whose getters return the two lists exactly as given.
   */
  data class AsfpCompilationDependencies(
    private val externalLibraries: List<Path>,
    private val bootClasspath: List<Path>,
  ) : ApplicationLiveEditServices.CompilationDependencies {
    override fun getExternalLibraries(): List<Path> = externalLibraries

    override fun getBootClasspath(): List<Path> = bootClasspath
  }

  /**
   * Returns null only when neither the file's module nor the base module is available. Libraries
   * are ordered as overlay jar, then R jars, then the prepared classpath.
   */
  override fun getCompilationDependencies(file: PsiFile): ApplicationLiveEditServices.CompilationDependencies? {
    val targetModule = resolveTargetModule(file) ?: return null
    val project = targetModule.project
    val cache = AsfpPreviewStateCache.getInstance(project)
    val (stateModuleName, state) = resolveStateModule(cache, targetModule)
    val stateLibs =
      if (state != null) {
        // The overlay jar is kept only while it exists on disk.
        val overlay = cache.overlayJarFor(stateModuleName)?.takeIf { Files.isRegularFile(it) }
        val contract = resolveCompileContract(targetModule, cache, stateModuleName, state)
        // The contract's R jar list wins whenever a contract exists, even if that list is empty.
        // Otherwise compile-time R jars are used when present, else the plain R class jars.
        val rJars =
          contract?.orderedRJars
            ?: state.inputs.compileRClassJars.takeIf { it.isNotEmpty() }
            ?: state.inputs.rClassJars
        // distinct keeps the first occurrence, so an overlay or R jar stays ahead of a duplicate
        // classpath entry.
        val all = (listOfNotNull(overlay) + rJars + state.inputs.classPath).distinct()
        // If none of the paths exist, the unfiltered list is kept, so the module-library fallback
        // below does not run whenever prepared state listed any path.
        all
          .filter { Files.isRegularFile(it) }
          .ifEmpty { all }
      } else {
        emptyList()
      }
    // When the prepared state yields no libraries, fall back to the module's library dependencies.
    val external =
      stateLibs.ifEmpty {
        // Module roots are read under a read action. Roots without a local file are dropped.
        runReadAction {
          ModuleRootManager.getInstance(targetModule)
            .orderEntries()
            .librariesOnly()
            .classes()
            .roots
            .mapNotNull { root -> VfsUtil.getLocalFile(root)?.let { VfsUtilCore.virtualToIoFile(it).toPath() } }
            .distinct()
        }
      }
    // The boot classpath is resolved the same way whichever branch supplied the external
    // libraries.
    return AsfpCompilationDependencies(external, resolveBootClasspath(targetModule))
  }

  override fun getClassContent(file: VirtualFile, className: String): ClassContent? {
    // Lookups need the base module. A file outside any module is resolved against the base module
    // itself.
    val baseModule = buildTargetReference.moduleIfNotDisposed ?: return null
    val targetModule =
      runReadAction { ModuleUtilCore.findModuleForFile(file, baseModule.project) } ?: baseModule
    val cache = AsfpPreviewStateCache.getInstance(targetModule.project)
    val (stateModuleName, state) = resolveStateModule(cache, targetModule)
    // With no prepared state there are no render inputs to search, so no class content is
    // returned.
    val moduleState = state ?: return null
    return AsfpClassFileFinder.forRenderInputs(
        moduleState.inputs,
        cache.overlayJarFor(stateModuleName),
        project = targetModule.project,
      )
      .findClassFile(className)
  }

  // Picks the module whose prepared state backs [targetModule]: the base module's state when its
  // render plan compiles the target's sources or only the base has state, otherwise the target's
  // own state, then the base's.
  private fun resolveStateModule(
    cache: AsfpPreviewStateCache,
    targetModule: Module,
  ): Pair<String, AsfpPreviewStateCache.ModuleState?> {
    // Both names go through the cache's effective-name mapping, so aliases of one module compare
    // equal.
    val targetName = cache.resolveEffectiveModuleName(targetModule.name)
    val baseName =
      buildTargetReference
        .moduleIfNotDisposed
        ?.name
        ?.let(cache::resolveEffectiveModuleName)
    if (baseName != null && baseName != targetName) {
      val project = targetModule.project
      val model = PerModuleProjectState.getInstance(project).result?.model
      val basePlan = model?.modules?.get(baseName)?.android?.renderPlan
      // Source units are matched on both the effective and the raw target name.
      val baseOwnsTarget =
        basePlan?.sourceUnits?.any {
          it.module == targetName || it.module == targetModule.name
        } == true
      // If the base's state cannot be loaded here, control falls through to the target's own
      // state.
      if (
        baseOwnsTarget || (cache.peekState(targetName) == null && cache.peekState(baseName) != null)
      ) {
        cache.getState(baseName)?.let {
          return baseName to it
        }
      }
    }
    cache.getState(targetName)?.let {
      return targetName to it
    }
    if (baseName != null && baseName != targetName) {
      cache.getState(baseName)?.let {
        return baseName to it
      }
    }
    // The target name is still returned with null state, so callers can look up its plan and
    // overlay by name.
    return targetName to null
  }

  // Kotlin module name from the compile contract of [targetModule]; null when the build top or
  // the render plan is unavailable.
  internal fun resolveKotlinModuleName(targetModule: Module): String? {
    val cache = AsfpPreviewStateCache.getInstance(targetModule.project)
    val stateModuleName = resolveStateModule(cache, targetModule).first
    val top = targetModule.project.getAndroidBuildTopPathOrNull() ?: return null
    val plan = cache.getPlan(stateModuleName) ?: return null
    val effectiveTarget = cache.resolveEffectiveModuleName(targetModule.name)
    val unit =
      plan.sourceUnits.firstOrNull { it.module == targetModule.name || it.module == effectiveTarget }
    // Contract module choice: a matching source unit, else a matching classpath entry, else the
    // plan's own module.
    val contractModule =
      unit?.module
        ?: plan.classpath
          .firstOrNull { it.module == targetModule.name || it.module == effectiveTarget }
          ?.module
        ?: plan.module
    // May be null when the contract module is neither the root nor on the plan's classpath.
    val candidates =
      if (contractModule == plan.root.module) plan.root
      else plan.classpath.firstOrNull { it.module == contractModule }
    return SoongFastPreviewCompiler.kotlinModuleName(top, contractModule, candidates)
  }

  // The compile contract (Kotlin module name plus ordered R jars) for [targetModule]; null when the
  // build top or the render plan is unavailable.
  private fun resolveCompileContract(
    targetModule: Module,
    cache: AsfpPreviewStateCache,
    stateModuleName: String,
    state: AsfpPreviewStateCache.ModuleState?,
  ): SoongFastPreviewCompiler.CompileContract? {
    // Repeats the contract-module choice made in resolveKotlinModuleName.
    val top = targetModule.project.getAndroidBuildTopPathOrNull() ?: return null
    val plan = cache.getPlan(stateModuleName) ?: return null
    val effectiveTarget = cache.resolveEffectiveModuleName(targetModule.name)
    val unit =
      plan.sourceUnits.firstOrNull { it.module == targetModule.name || it.module == effectiveTarget }
    val contractModule =
      unit?.module
        ?: plan.classpath
          .firstOrNull { it.module == targetModule.name || it.module == effectiveTarget }
          ?.module
        ?: plan.module
    // With prepared inputs, the full contract is built against the fast-preview cache dir under
    // the build top.
    return if (state != null) {
      SoongFastPreviewCompiler.compileContract(
        top,
        cache.resolveFastPreviewCacheDir(top),
        plan,
        state.inputs,
        contractModule,
      )
    } else {
      // Without state, only the Kotlin module name is derived and the R jar list is empty.
      val candidates =
        if (contractModule == plan.root.module) plan.root
        else plan.classpath.firstOrNull { it.module == contractModule }
      SoongFastPreviewCompiler.CompileContract(
        SoongFastPreviewCompiler.kotlinModuleName(top, contractModule, candidates),
        emptyList(),
      )
    }
  }

  // Applies the file module's compiler options and pins the Kotlin module name to the compile
  // contract's, so internal declarations resolve during analysis.
  override fun KaCompilationOptionsBuilder.configureKotlinCompilerOptions(ktFile: KtFile) {
    // The file's module is read under a read action. A file outside any module falls back to the
    // base module for naming only.
    val fileModule = runReadAction { ktFile.module }
    // Module compiler options are applied only when the file itself belongs to a module.
    fileModule?.let { configureCompilerOptions(it, ktFile) }
    val targetModule = fileModule ?: buildTargetReference.moduleIfNotDisposed ?: return

    val contractModuleName = resolveKotlinModuleName(targetModule)
    // A contract name always wins. Otherwise a file with its own module keeps the name already on
    // the builder, and only the base-module fallback sets the base module's name.
    when {
      contractModuleName != null -> moduleName(contractModuleName)
      fileModule != null -> Unit
      else -> moduleName(targetModule.name)
    }
  }

  /**
   * Reports a known but empty desugar configuration.
   */
  override fun getDesugarConfigs(): DesugarConfigs = DesugarConfigs.Known(emptyList())

  /**
   * A fixed string, the same for every module.
   */
  override fun getRuntimeVersionString(): String = "1.1.0-alpha02"

  /**
   * A disposed module found for the file is treated as absent, so the base module is used instead.
   */
  private fun resolveTargetModule(file: PsiFile): Module? =
    runReadAction { ModuleUtilCore.findModuleForPsiElement(file) }?.takeUnless(Module::isDisposed)
      ?: buildTargetReference.moduleIfNotDisposed

  /**
   * Order is plan boot jars, then SDK class roots, then the Kotlin stdlib, deduplicated. The
   * cancellation checks between stages let a cancelled request stop early.
   */
  private fun resolveBootClasspath(module: Module): List<Path> {
    ProgressManager.checkCanceled()
    val project = module.project
    // A failure to resolve the build top yields null, which drops both the plan boot jars and the
    // stdlib lookup.
    val buildTop = runCatching { project.getAndroidBuildTopPath() }.getOrNull()
    val model = PerModuleProjectState.getInstance(project).result?.model
    val previewModules = AsfpPreviewModules.getInstance(project)
    // The module's own render plan is tried first, then the base module's. Both are looked up
    // under effective module names.
    val plan =
      model?.modules?.get(previewModules.effectiveModule(module.name))?.android?.renderPlan
        ?: buildTargetReference.moduleIfNotDisposed?.let { base ->
          model?.modules?.get(previewModules.effectiveModule(base.name))?.android?.renderPlan
        }
    val planBoot =
      if (buildTop != null && plan != null) {
        SoongFastPreviewCompiler.resolveBootClasspath(buildTop, plan).bootClasspath.toList()
      } else {
        emptyList()
      }
    ProgressManager.checkCanceled()
    val sdkBoot =
      runReadAction {
          // The disposal check runs inside the read action, so the module cannot be disposed
          // between the check and the root access.
          if (module.isDisposed) return@runReadAction emptyList<VirtualFile>()
          ModuleRootManager.getInstance(module).sdk?.rootProvider?.getFiles(OrderRootType.CLASSES)
            .orEmpty()
            .toList()
        }
        .mapNotNull { root -> VfsUtil.getLocalFile(root)?.let { VfsUtilCore.virtualToIoFile(it).toPath() } }
        .filter { Files.isRegularFile(it) }
    ProgressManager.checkCanceled()
    // The first of the two stdlib locations that exists under the build top is used. If neither
    // exists, none is added.
    val stdlib =
      buildTop
        ?.let { top ->
          listOf(
              top.resolve("external/kotlinc/lib/kotlin-stdlib.jar"),
              top.resolve("prebuilts/kotlin/kotlin-stdlib.jar"),
            )
            .firstOrNull { Files.isRegularFile(it) }
        }
    return (planBoot + sdkBoot + listOfNotNull(stdlib)).distinct()
  }
}
