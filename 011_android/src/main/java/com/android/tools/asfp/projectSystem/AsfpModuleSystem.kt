package com.android.tools.asfp.projectSystem

import com.android.ide.common.repository.GoogleMavenArtifactId
import com.android.ide.common.repository.WellKnownMavenArtifactId
import com.android.ide.common.util.PathString
import com.android.manifmerger.ManifestSystemProperty
import com.android.projectmodel.ExternalAndroidLibrary
import com.android.projectmodel.RecursiveResourceFolder
import com.android.tools.asfp.project.getAndroidBuildTopPathOrNull
import com.android.tools.asfp.projectSystem.preview.AsfpPreviewStateCache
import com.android.tools.asfp.soong.graph.AndroidProjectType
import com.android.tools.asfp.soong.permodule.IdeAndroidModule
import com.android.tools.asfp.soong.permodule.IdeModuleSpec
import com.android.tools.asfp.soong.permodule.PerModuleProjectMapper
import com.android.tools.asfp.soong.render.RJarInspector
import com.android.tools.asfp.sync.PerModuleProjectState
import com.android.tools.idea.model.AndroidModel
import com.android.tools.idea.project.ProductionModuleClassFileFinder
import com.android.tools.idea.projectsystem.AndroidModuleSystem
import com.android.tools.idea.projectsystem.ClassFileFinder
import com.android.tools.idea.projectsystem.DependencyScopeType
import com.android.tools.idea.projectsystem.ManifestOverrides
import com.android.tools.idea.projectsystem.NamedModuleTemplate
import com.android.tools.idea.projectsystem.ScopeType
import com.android.tools.idea.projectsystem.getModuleSystem
import com.android.tools.idea.rendering.PsiClassViewClass
import com.android.tools.module.ModuleDependencies
import com.android.tools.module.ViewClass
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.search.GlobalSearchScope
import org.jetbrains.android.facet.AndroidFacet
import java.nio.file.Files
import java.nio.file.Path
import java.util.EnumSet
import java.util.LinkedHashSet

/**
 * The Android module system of a module synced from the per-module Soong project model. Every
 * answer is read from the synced model; features the model does not describe stay at a no-op.
 */
class AsfpModuleSystem(override val module: Module) : AndroidModuleSystem {

  override val submodules: Collection<Module> = emptyList()

  override val moduleClassFileFinder: ClassFileFinder =
    ProductionModuleClassFileFinder(module)

  override val moduleDependencies: ModuleDependencies = object : ModuleDependencies {
    // Constant answers: no Google Maven artifact is reported as a dependency, while androidx
    // always is.
    override fun dependsOn(artifactId: GoogleMavenArtifactId): Boolean = false

    override fun dependsOnAndroidx(): Boolean = true

    override fun getResourcePackageNames(includeExternalLibraries: Boolean): List<String> {
      // A LinkedHashSet keeps first-seen order and drops repeats. This module's own package comes
      // first, then render-plan packages, then dependency and library packages.
      val result = LinkedHashSet<String>()
      getPackageName()?.takeIf { it.isNotBlank() }?.let { result.add(it) }
      resolveEffectiveAndroidSpec(module)?.renderPlan?.resourcePackages?.forEach { pkg ->
        if (pkg.isNotBlank()) result.add(pkg)
      }
      for (depModule in getResourceModuleDependencies()) {
        depModule.getModuleSystem().getPackageName()?.takeIf { it.isNotBlank() }?.let { result.add(it) }
      }
      if (includeExternalLibraries) {
        for (lib in getAndroidLibraryDependencies(DependencyScopeType.MAIN)) {
          lib.packageName?.takeIf { it.isNotBlank() }?.let { result.add(it) }
        }
      }
      return result.toList()
    }

    override fun findViewClass(fqcn: String): ViewClass? {
      // Uses the MAIN resolve scope, so view classes from code modules listed for this resource
      // module are found too.
      val psiClass = JavaPsiFacade.getInstance(module.project)
        .findClass(fqcn, getResolveScope(ScopeType.MAIN)) ?: return null
      return PsiClassViewClass(psiClass)
    }
  }

  /**
   * The requested scopes are ignored; every scope set shares the production finder.
   */
  override fun createModuleClassFileFinder(scopes: EnumSet<ScopeType>): ClassFileFinder =
    moduleClassFileFinder

  /**
   * A model is built only for modules that carry an Android facet.
   */
  override fun getAndroidModel(): AndroidModel? =
    AndroidFacet.getInstance(module)?.let { AsfpAndroidModel(module) }

  /**
   * True when this module serves Android resources of its own: only with light R classes enabled,
   * and only for an Android module without a representative.
   */
  override val supportsAndroidResources: Boolean
    get() {
      // With light R disabled, no module reports its own resources, whatever its spec.
      if (!PerModuleProjectMapper.isLightREnabled()) return false
      val android = findModuleSpec(module)?.android ?: return false // not an Android module
      // a module with a representative has no resources of its own
      return android.representative == null
    }

  override val isRClassTransitive get() = true
  override val isViewBindingEnabled get() = false
  override val isDataBindingEnabled get() = false

  /**
   * Whether the app's R class carries final constant ids. Only app modules can; a dynamic R from
   * the preview state cache makes them non-final, and otherwise a present R class jar is inspected
   * for final fields.
   */
  override val applicationRClassConstantIds: Boolean
    get() {
      val android = resolveEffectiveAndroidSpec(module) ?: return false
      if (android.projectType != AndroidProjectType.APP) return false
      val rClassJar = android.renderPlan?.rClassJar
      val buildTop = module.project.getAndroidBuildTopPathOrNull()
      // A relative jar path is taken against the build top. For example, "a/R.jar" under build top
      // "/t" becomes "/t/a/R.jar". Without both a jar and a build top, there is no path to check.
      val rClassJarPath = if (rClassJar != null && buildTop != null)
                            (if (rClassJar.isAbsolute) rClassJar else buildTop.resolve(rClassJar)).normalize()
                          else null
      val cache = AsfpPreviewStateCache.getInstanceIfCreated(module.project)
      // The preview cache is read only if it already exists, so this getter never creates it. A
      // dynamic R answer from it wins over inspecting the jar on disk.
      if (cache != null && cache.shouldUseDynamicR(module.name, rClassJarPath ?: Path.of(""), android.renderPlan)) return false
      if (rClassJarPath != null && Files.isRegularFile(rClassJarPath)) return RJarInspector.hasFinalFields(rClassJarPath)
      // With no R jar on disk to inspect, an app module is assumed to have final constant ids.
      return true
    }

  /** Whether the effective Android spec uses Compose. */
  override val usesCompose: Boolean
    get() = resolveEffectiveAndroidSpec(module)?.usesCompose ?: false

  /** An Android module in the synced model, or any module with an Android facet. */
  override val isProductionAndroidModule: Boolean
    get() = findModuleSpec(module)?.android != null || AndroidFacet.getInstance(module) != null

  /**
   * A module with a representative resolves to that representative (or itself when the
   * representative module is missing); otherwise to itself when it is a production Android module.
   */
  override fun getProductionAndroidModule(): Module? {
    val representative = findModuleSpec(module)?.android?.representative
    if (representative != null) {
      // An unknown representative name falls back to this module rather than null.
      return ModuleManager.getInstance(module.project).findModuleByName(representative) ?: module
    }
    // Without a representative, the result is null unless this module is a production Android
    // module.
    return module.takeIf { isProductionAndroidModule }
  }

  /**
   * The R package name when set, else the package read from the manifest, else the namespace;
   * blank values are skipped.
   */
  override fun getPackageName(): String? {
    val android = resolveEffectiveAndroidSpec(module) ?: return null
    // A blank R package name falls through to the manifest, then to the namespace.
    android.rPackageName?.takeIf { it.isNotBlank() }?.let { return it }
    val manifestRel = android.manifest
    val buildTop = module.project.getAndroidBuildTopPathOrNull()
    // The manifest is read only when both its relative path and the build top are known.
    if (manifestRel != null && buildTop != null) {
      val manifestPkg = AsfpPackageIndex.getInstance(module.project)
        .getOrReadManifestFacts(buildTop.resolve(manifestRel))?.packageName
      if (!manifestPkg.isNullOrBlank()) return manifestPkg
    }
    return android.namespace?.takeIf { it.isNotBlank() }
  }

  /**
   * Main-sourceset resource module dependencies: the module's own representative first, then the
   * resource dependencies of the effective Android spec, skipping this module and duplicates.
   */
  override fun getResourceModuleDependencies(): List<Module> {
    val android = resolveEffectiveAndroidSpec(module) ?: return emptyList()
    val manager = ModuleManager.getInstance(module.project)
    val deps = ArrayList<Module>()
    fun add(name: String?) {
      val dep = name?.let { manager.findModuleByName(it) } ?: return
      // The contains check keeps the first position of a module that is named twice.
      if (!deps.contains(dep)) deps.add(dep)
    }
    // The representative goes first and is skipped when it resolves to no module.
    add(findModuleSpec(module)?.android?.representative)
    // Names equal to this module are skipped, so a module never lists itself as a dependency.
    for (name in android.resourceDependencies) if (name != module.name) add(name)
    return deps
  }

  /** Reverse of [getResourceModuleDependencies], as recorded by [AsfpPackageIndex]. */
  override fun getDirectResourceModuleDependents(): List<Module> =
    AsfpPackageIndex.getInstance(module.project).getDirectResourceModuleDependents(module.name)

  override fun getAndroidLibraryDependencies(scope: DependencyScopeType): Collection<ExternalAndroidLibrary> {
    // Only the MAIN scope has AAR dependencies. Every other scope gets an empty list.
    if (scope != DependencyScopeType.MAIN) return listOf()
    val android = resolveEffectiveAndroidSpec(module) ?: return listOf()
    if (android.aars.isEmpty()) {return listOf()}
      val buildTop = module.project.getAndroidBuildTopPathOrNull() ?: return listOf()
      val pkgIndex = AsfpPackageIndex.getInstance(module.project)
      return android.aars.mapNotNull { aar ->
              val aarFile = buildTop.resolve(aar.aar).normalize()
              // An AAR that the index has not extracted is left out instead of failing the whole
              // list.
              val extracted = pkgIndex.getExtractedAar(aarFile) ?: return@mapNotNull null
              AsfpExternalAndroidLibrary(
          address = "soong:${aar.soongModule}",
          location = PathString(aarFile),
          manifestFile = PathString(extracted.manifest),
          packageName = extracted.packageName,
          resFolder = extracted.resDir?.let { RecursiveResourceFolder(PathString(it)) },
          assetsFolder = extracted.assetDir?.let { PathString(it) },
          symbolFile = PathString(extracted.dir.resolve("R.txt")),
          hasResources = extracted.resDir != null,
        )
      }
  }

  override fun getModuleTemplates(targetDirectory: VirtualFile?): List<NamedModuleTemplate> = emptyList()

  override fun getOrCreateSampleDataDirectory(): PathString? = null

  override fun getSampleDataDirectory(): PathString? = null

  override fun getResolveScope(scopeType: ScopeType): GlobalSearchScope {
    // Tests are included for every scope type except MAIN.
    val includeTests = scopeType != ScopeType.MAIN
    val own = module.getModuleWithDependenciesAndLibrariesScope(includeTests)
    val codeModules = codeModulesForResources(module)
    // Without code modules, this module's own scope is returned unchanged.
    if (codeModules.isEmpty()) return own
    // Union this module's scope with each code module's scope,
    // so code under those source roots resolves.
    return GlobalSearchScope.union(buildList(codeModules.size + 1) {
      add(own)
      for (codeDep in codeModules) add(codeDep.getModuleWithDependenciesAndLibrariesScope(includeTests))
    })
  }

  /**
   * Supply the manifest values the merger can't infer on its own: `minSdk`, `targetSdk` and the
   * package. An absent or empty value is left out.
   */
  override fun getManifestOverrides(): ManifestOverrides {
    val android = resolveEffectiveAndroidSpec(module) ?: return ManifestOverrides()
    val model = getAndroidModel()
    // Only non-empty values are put, so an absent SDK version leaves its key out of the overrides.
    val overrides = buildMap<ManifestSystemProperty, String> {
      model?.minSdkVersion?.apiStringWithExtension?.takeIf { it.isNotEmpty() }?.let { put(ManifestSystemProperty.UsesSdk.MIN_SDK_VERSION, it) }
      model?.targetSdkVersion?.apiStringWithExtension?.takeIf { it.isNotEmpty() }?.let { put(ManifestSystemProperty.UsesSdk.TARGET_SDK_VERSION, it) }
      // Apps prefer a real application id; libraries and apps without one use the package name.
      when (android.projectType) {
        AndroidProjectType.APP -> {
          // The placeholder "uninitialized.application.id" counts as no application id, so the
          // package name is used instead.
          val pkg = model?.applicationId?.takeIf { it.isNotBlank() && it != "uninitialized.application.id" } ?: getPackageName()
          if (!pkg.isNullOrBlank()) put(ManifestSystemProperty.Document.PACKAGE, pkg)
        }
        AndroidProjectType.LIBRARY -> getPackageName()?.takeIf { it.isNotBlank() }?.let { put(ManifestSystemProperty.Document.PACKAGE, it) }
      }
    }
    return ManifestOverrides(overrides)
  }

  fun hasResolvedDependency(
    id: WellKnownMavenArtifactId,
    scope: DependencyScopeType,
  ): Boolean = false

  /** Adapt an extracted AAR to the platform's [ExternalAndroidLibrary]. */
  private data class AsfpExternalAndroidLibrary(
    override val address: String,
    override val location: PathString,
    override val manifestFile: PathString,
    override val packageName: String?,
    override val resFolder: RecursiveResourceFolder?,
    override val assetsFolder: PathString?,
    override val symbolFile: PathString,
    override val hasResources: Boolean,
  ) : ExternalAndroidLibrary {
    override fun libraryName(): String = address
  }

  companion object {

    /**
     * The code modules whose scope a resource module's [getResolveScope] must include, as listed
     * by [AsfpPreviewModules]; names without a module are skipped.
     */
    internal fun codeModulesForResources(module: Module): List<Module> {
      val names = AsfpPreviewModules.getInstance(module.project).codeModulesForResources(module.name)
      // An empty list returns before any module lookup.
      if (names.isEmpty()) return emptyList()
      val manager = ModuleManager.getInstance(module.project)
      // Names with no matching module are dropped, and the listed order is kept.
      return names.mapNotNull { manager.findModuleByName(it) }
    }

    /** The module-spec model, or null when no model is loaded or the module isn't in it. */
    internal fun findModuleSpec(module: Module): IdeModuleSpec? =
      PerModuleProjectState.getInstance(module.project).result?.model?.modules?.get(module.name)

    /**
     * The effective Android spec for [module]: its own Android spec when it has no
     * representative, otherwise the representative's spec, falling back to its own when the
     * representative has none. Null when no model is loaded or the module has no Android spec.
     */
    internal fun resolveEffectiveAndroidSpec(module: Module): IdeAndroidModule? {
      val model = PerModuleProjectState.getInstance(module.project).result?.model ?: return null
      // A module needs its own Android spec even when it names a representative; otherwise the
      // result is null.
      val own = model.modules[module.name]?.android ?: return null
      val representative = own.representative ?: return own
      // A representative missing from the model, or lacking an Android spec, falls back to this
      // module's own spec.
      return model.modules[representative]?.android ?: own
    }
  }
}
