package com.android.tools.asfp.soong.permodule

import com.android.tools.asfp.soong.OUT_PATH
import com.android.tools.asfp.soong.graph.AndroidProjectType
import com.android.tools.asfp.soong.project.AndroidWorkspaceRootEntity
import com.android.tools.asfp.soong.project.AndroidWorkspaceRootEntityBuilder
import com.android.tools.asfp.soong.project.WorkspaceUtils
import com.intellij.facet.impl.FacetUtil
import com.intellij.java.workspace.entities.JavaModuleSettingsEntity
import com.intellij.java.workspace.entities.JavaSourceRootPropertiesEntity
import com.intellij.java.workspace.entities.javaSettings
import com.intellij.java.workspace.entities.javaSourceRoots
import com.intellij.openapi.util.JDOMUtil
import com.intellij.platform.workspace.jps.entities.ContentRootEntity
import com.intellij.platform.workspace.jps.entities.ContentRootEntityBuilder
import com.intellij.platform.workspace.jps.entities.DependencyScope
import com.intellij.platform.workspace.jps.entities.ExcludeUrlEntity
import com.intellij.platform.workspace.jps.entities.FacetEntity
import com.intellij.platform.workspace.jps.entities.FacetEntityBuilder
import com.intellij.platform.workspace.jps.entities.FacetEntityTypeId
import com.intellij.platform.workspace.jps.entities.InheritedSdkDependency
import com.intellij.platform.workspace.jps.entities.LibraryDependency
import com.intellij.platform.workspace.jps.entities.LibraryId
import com.intellij.platform.workspace.jps.entities.LibraryTableId
import com.intellij.platform.workspace.jps.entities.ModuleDependency
import com.intellij.platform.workspace.jps.entities.ModuleDependencyItem
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.ModuleEntityBuilder
import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.platform.workspace.jps.entities.ModuleSourceDependency
import com.intellij.platform.workspace.jps.entities.ModuleTypeId
import com.intellij.platform.workspace.jps.entities.SourceRootEntity
import com.intellij.platform.workspace.jps.entities.SourceRootTypeId
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager
import com.intellij.workspaceModel.ide.legacyBridge.impl.java.JavaSourceRootTypeUtils
import java.nio.file.Path
import java.util.EnumMap
import kotlin.io.path.invariantSeparatorsPathString
import org.jetbrains.android.facet.AndroidFacet
import org.jetbrains.kotlin.cli.common.arguments.K2JVMCompilerArguments
import org.jetbrains.kotlin.config.KotlinFacetSettings
import org.jetbrains.kotlin.config.KotlinModuleKind
import org.jetbrains.kotlin.idea.workspaceModel.CompilerArgumentsSerializer
import org.jetbrains.kotlin.idea.workspaceModel.CompilerSettingsData
import org.jetbrains.kotlin.idea.workspaceModel.KotlinSettingsEntity
import org.jetbrains.kotlin.idea.workspaceModel.KotlinSettingsEntityBuilder

/**
 * Builds a workspace-model graph (modules plus the workspace root) directly from a [PerModuleProjectModel].
 */
class PerModuleWorkspaceBuilder(
  private val model: PerModuleProjectModel,
  private val buildTop: Path,
  private val storage: MutableEntityStorage,
  private val entitySource: EntitySource,
  private val urls: VirtualFileUrlManager,
  /** The build output directory. */
  private val outDir: Path = buildTop.resolve(OUT_PATH),
  /**
   * Whether to attach an Android facet to Android modules. Defaults to [isAndroidFacetsEnabled].
   */
  private val attachAndroidFacets: Boolean = isAndroidFacetsEnabled(),
) {

  /** Dirs already claimed as a module content dir (sources/resources) — prevents double-registration. */
  private val claimedContentDirs = HashSet<Path>()

  /** Resource dirs accepted per owner (the first spec in [RESOURCE_OWNER_ORDER] claims each dir). */
  private val claimedResourceDirs = HashMap<String, List<Path>>()

  /** Owning module of each claimed source or resource dir — for manifest-owner negotiation. */
  private val dirRootOwner = HashMap<Path, String>()

  /** Files already claimed (file source roots and manifests) — each is registered once. */
  private val claimedManifestFiles = HashSet<Path>()

  /** Manifests registered as file content roots, keyed by module name. */
  private val claimedManifests = HashMap<String, Path>()

  /** Every dir registered as a content root via [contentRoot]; read by [workspaceRoot]. */
  private val allContentRoots = HashSet<Path>()

  /** `outDir` relative to [buildTop] when it lies inside it, else null. */
  private val customInTreeOutRel =
    outDir.normalize().takeIf { it != buildTop.normalize() && it.startsWith(buildTop.normalize()) }
      ?.let { buildTop.normalize().relativize(it) }

  /** Cached Android facet configuration XML per project type. */
  private val facetConfigurations = EnumMap<AndroidProjectType, String>(AndroidProjectType::class.java)

  /**
   * Paths here are relative to buildTop. Path.startsWith compares whole name elements, so a dir
   * whose name merely begins with the out dir's name does not match.
   */
  private fun isUnderOut(relPath: Path): Boolean =
    relPath.startsWith(OUT_PATH) || customInTreeOutRel != null && relPath.startsWith(customInTreeOutRel)

  /**
   * Adds modules + the workspace root.
   * [checkCanceled] is called every [CANCEL_CHECK_INTERVAL] modules.
   */
  fun build(checkCanceled: () -> Unit = {}) {
    // Claim every source root outside out/: files as claimed files, dirs as content dirs with their
    // first owning module.
    for (spec in model.modules.values) {
      for (root in spec.sourceRoots) {
        if (isUnderOut(root.path)) continue
        if (root.isFile) {
          // Files are marked claimed so that a manifest that is also a file source root is not
          // registered again as a file content root.
          claimedManifestFiles.add(root.path)
        } else {
          claimedContentDirs.add(root.path)
          // putIfAbsent means that when modules share a source dir, the first one in model.modules
          // iteration order owns it.
          dirRootOwner.putIfAbsent(root.path, spec.name)
        }
      }
    }

    // Claim every spec's resource dirs up front (first spec in RESOURCE_OWNER_ORDER wins each dir),
    // BEFORE any module assembles: the manifest-owner decision below needs the complete claim set.
    for (spec in model.modules.values.sortedWith(RESOURCE_OWNER_ORDER)) {
      // The filter has a side effect. claimedContentDirs.add returns false for a dir that is
      // already a source dir or was taken by an earlier spec, so each resource dir is claimed at
      // most once.
      val dirs = spec.resourceDirs.filter { !isUnderOut(it) && claimedContentDirs.add(it) }
      if (dirs.isNotEmpty()) {
        claimedResourceDirs[spec.name] = dirs
        // This never overwrites an owner, because add succeeded only for dirs not yet in
        // claimedContentDirs.
        dirs.forEach { dirRootOwner[it] = spec.name }
      }
    }

    // A manifest whose nearest enclosing claimed dir is not owned by its own module gets a file
    // content root in that module.
    for (spec in model.modules.values.sortedWith(RESOURCE_OWNER_ORDER)) {
      // Manifests are handled in RESOURCE_OWNER_ORDER, so when specs share a manifest, the first
      // in that order claims it. Later specs skip it because claimedManifestFiles.add returns
      // false.
      val manifest = spec.android?.manifest ?: continue
      if (!isUnderOut(manifest) && claimedManifestFiles.add(manifest)) {
        // Walks up from the manifest's parent until it meets a claimed dir. Example: for
        // a/b/AndroidManifest.xml, if a is owned by X and spec Y declares the manifest, Y gets a
        // file content root. If a is owned by Y, the manifest is already inside Y's content. The
        // walk ends at the top of the relative path, so a manifest under no claimed dir always
        // gets a file root.
        val nearestEnclosingOwner =
          generateSequence(manifest.parent) { it.parent }.firstNotNullOfOrNull { dirRootOwner[it] }
        if (nearestEnclosingOwner != spec.name) {
          claimedManifests[spec.name] = manifest
        }
      }
    }

    // Modules are assembled only after all claims are final, because module() reads
    // claimedResourceDirs and claimedManifests.
    for ((i, spec) in model.modules.values.withIndex()) {
      // Checks run at modules 0, 256, 512 and so on, so there is always one check before the first
      // module.
      if (i % CANCEL_CHECK_INTERVAL == 0) checkCanceled()
      storage addEntity module(spec)
    }
    // This must come after every module. allContentRoots is filled by contentRoot() while the
    // modules are assembled.
    storage addEntity workspaceRoot()
  }

  private fun workspaceRoot(): AndroidWorkspaceRootEntityBuilder {
    // Registered content roots plus the model's non-empty include dirs; excludes are kept only when
    // outside out/ and under one of these roots.
    val keptRoots = allContentRoots + model.includeDirs.filter { it.toString().isNotEmpty() }
    // Path.startsWith is element-wise. An exclude is kept only when it equals or lies inside a
    // kept root.
    val excludeDirs = model.excludeDirs.filter { dir ->
      !isUnderOut(dir) && keptRoots.any { dir.startsWith(it) }
    }
    // Keep a manifest only when it lies outside out/, its dir is not a module dir, and it is under
    // no kept root.
    val manifests = model.modules.values.mapNotNull { it.android?.manifest }
    // Non-empty module dirs outside out/.
    val soongModuleDirs = model.modules.values.mapNotNull { it.moduleDir }
      .filterNot { isUnderOut(it) || it.toString().isEmpty() }.toSet()
    // The sequence starts at the file itself, so a manifest is dropped when any ancestor is a kept
    // root. File content roots from fileContentRoot are not in allContentRoots and do not count.
    val keptManifestFiles = manifests.filter { file ->
      !isUnderOut(file) &&
        file.parent !in soongModuleDirs &&
        generateSequence(file) { it.parent }.none { it in keptRoots }
    }
    return AndroidWorkspaceRootEntity(
      WorkspaceUtils.fromPath(urls, buildTop, interned = false),
      WorkspaceUtils.fromPath(urls, outDir, interned = false),
      keptRoots.toSortedStrings(),
      soongModuleDirs.toSortedStrings(),
      excludeDirs.toSortedStrings(),
      keptManifestFiles.toSortedStrings(),
      entitySource,
    )
  }

  /**
   * The output is deduplicated and sorted with '/' separators, so it does not depend on set
   * iteration order or the host OS.
   */
  private fun Collection<Path>.toSortedStrings(): List<String> = map { it.invariantSeparatorsPathString }.distinct().sorted()

  private fun module(spec: IdeModuleSpec): ModuleEntityBuilder {
    return ModuleEntity(spec.name, dependencies(spec), entitySource) {
      type = ModuleTypeId(JAVA_MODULE)
      // Source roots of a module with test roots are marked as test sources.
      val rootType = if (spec.hasTestRoots) JavaSourceRootTypeUtils.JAVA_TEST_ROOT_ENTITY_TYPE_ID else JavaSourceRootTypeUtils.JAVA_SOURCE_ROOT_ENTITY_TYPE_ID
      // Each source root outside out/ becomes a content root holding a java source root.
      spec.sourceRoots.forEach { root ->
        if (!isUnderOut(root.path)) {
          // Each source root gets its own content root. contentRoot also records it for
          // workspaceRoot.
          contentRoots += contentRoot(root.path, root.excludedFiles) { sourceRoot(this, root.path, rootType, root.packagePrefix) }
        }
      }
      // Each resource dir this module owns (see claimedResourceDirs) becomes a plain content root.
      val resourceDirs = claimedResourceDirs[spec.name].orEmpty()
      // Resource dirs get no source root, only a plain content root.
      resourceDirs.forEach { contentRoots += contentRoot(it) }
      // Register this module's claimed manifest as a file content root.
      claimedManifests[spec.name]?.let { contentRoots += fileContentRoot(it) }
      if (attachAndroidFacets) spec.android?.let { moduleSettings += androidFacet(it.projectType) }
      // Java language level, when the module sets one.
      spec.javaLanguageLevel?.let {
        javaSettings = JavaModuleSettingsEntity(true, true, entitySource) { languageLevelId = it }
      }
      kotlinSettings(this, spec)
    }
  }

  /**
   * An Android facet whose configuration carries only the project type.
   */
  private fun androidFacet(projectType: AndroidProjectType): FacetEntityBuilder =
    FacetEntity("Android", FacetEntityTypeId("android"), entitySource) {
      // The XML is built once per project type and reused for every facet of that type.
      configurationXmlTag = facetConfigurations.getOrPut(projectType) { androidFacetConfigurationXml(projectType) }
    }

  /**
   * Adds Kotlin settings (friend modules, compiler flags and plugins) when the module has any.
   */
  private fun kotlinSettings(moduleEntity: ModuleEntityBuilder, spec: IdeModuleSpec) {
    // No Kotlin facet is added when friends, flags and plugins are all empty.
    if (spec.kotlinFriends.isEmpty() && spec.kotlinCompilerFlags.isEmpty() && spec.kotlinCompilerPlugins.isEmpty()) return
    // Plugin paths are resolved against `buildTop`.
    val plugins = spec.kotlinCompilerPlugins.map { buildTop.resolve(it).toString() }
    moduleEntity.moduleSettings +=
      kotlinFacet(spec.kotlinFriends, spec.kotlinCompilerFlags, plugins)
  }

  /**
   * Registers [path] as a content root, excluding [excludedFiles].
   */
  private fun contentRoot(path: Path, excludedFiles: List<Path> = emptyList(), init: ContentRootEntityBuilder.() -> Unit = {}): ContentRootEntityBuilder {
    allContentRoots.add(path)
    // Path.resolve returns an absolute path unchanged, so both relative and absolute inputs work
    // here.
    return ContentRootEntity(WorkspaceUtils.fromPath(urls, buildTop.resolve(path), interned = false), emptyList(), entitySource) {
      // Excluded files and subdirs of this root.
     excludedUrls = excludedFiles.map { excluded ->
      ExcludeUrlEntity(WorkspaceUtils.fromPath(urls, buildTop.resolve(excluded), interned = false), entitySource)
     }
      init()
    }
  }

  /** A content root for a single file (a manifest). */
  private fun fileContentRoot(path: Path): ContentRootEntityBuilder =
    ContentRootEntity(WorkspaceUtils.fromPath(urls, buildTop.resolve(path), interned = false), emptyList(), entitySource)

  private fun sourceRoot(
    contentRootBuilder: ContentRootEntityBuilder,
    path: Path,
    rootType: SourceRootTypeId,
    prefix: String,
  ) {
    contentRootBuilder.sourceRoots +=
      SourceRootEntity(WorkspaceUtils.fromPath(urls, buildTop.resolve(path), interned = false), rootType, contentRootBuilder.entitySource) {
        javaSourceRoots += JavaSourceRootPropertiesEntity(false, prefix, entitySource)
      }
  }

  /**
   * ModuleSourceDependency comes first, so the module's own sources precede all declared
   * dependencies.
   */
  private fun dependencies(spec: IdeModuleSpec): List<ModuleDependencyItem> = listOf(
    ModuleSourceDependency,
  ) + spec.dependencies.map { dep ->
    when (dep) {
      is IdeDependency.Module -> ModuleDependency(
        ModuleId(dep.name), dep.exported, DependencyScope.COMPILE, dep.productionOnTest,
      )
      is IdeDependency.Library ->
        LibraryDependency(LibraryId(dep.name, LibraryTableId.ProjectLibraryTableId), dep.exported, DependencyScope.COMPILE)
      IdeDependency.InheritedSdk -> InheritedSdkDependency
    }
  }

  /**
   * Kotlin facet settings; compiler arguments and settings are set only when there are flags or plugins.
   */
  private fun kotlinFacet(friends: List<String>, flags: List<String>, plugins: List<String>): KotlinSettingsEntityBuilder =
    KotlinSettingsEntity(
      "Kotlin", emptyList(), emptyList(), flags.isEmpty() && plugins.isEmpty(), emptyList(),
      emptyList(), friends.toSet(), emptyList(), false, "", false,
      emptyList(), KotlinModuleKind.DEFAULT, emptyList(), KotlinFacetSettings.CURRENT_VERSION, false, entitySource,
    ) {
      // When there are no flags and no plugins, compilerArguments and compilerSettings keep their
      // defaults. The fourth constructor argument above is true exactly in that case.
      if (flags.isNotEmpty() || plugins.isNotEmpty()) {
        val compilerArgumentsObject = K2JVMCompilerArguments()
        if (plugins.isNotEmpty()) compilerArgumentsObject.pluginClasspaths = plugins.toTypedArray()
        compilerArguments = CompilerArgumentsSerializer.serializeToString(compilerArgumentsObject)
        // Flags are joined with single spaces and are not quoted.
        compilerSettings = CompilerSettingsData(flags.joinToString(" "), "", "", false, "")
      }
    }

  companion object {
    /** System property that disables Android facets when set to `false`. */
    const val ANDROID_FACETS_PROPERTY = "asfp.android.facets"

    /**
     * Reads [ANDROID_FACETS_PROPERTY]; `true` when unset or not a strict boolean literal.
     */
    internal fun isAndroidFacetsEnabled(): Boolean {
      // An unset property leaves facets enabled.
      val value = System.getProperty(ANDROID_FACETS_PROPERTY) ?: return true
      // The check is strict and case-sensitive. "false" disables facets, while "False", "0" or
      // "no" fall back to true.
      return value.toBooleanStrictOrNull() ?: true
    }

    /**
     * The serialized configuration of a default Android facet with [projectType] applied.
     */
    @Suppress("DEPRECATION")
    private fun androidFacetConfigurationXml(projectType: AndroidProjectType): String {
      val configuration = AndroidFacet.getFacetType().createDefaultConfiguration()
      // PROJECT_TYPE: 0 = app, 1 = library.
      val projectTypeValue = when (projectType) {
        AndroidProjectType.APP -> 0
        AndroidProjectType.LIBRARY -> 1
      }
      FacetUtil.loadFacetConfiguration(
        configuration,
        JDOMUtil.load(
          """
              <configuration>
                <option name="ALLOW_USER_CONFIGURATION" value="false" />
                <option name="MANIFEST_FILE_RELATIVE_PATH" value="" />
                <option name="RES_FOLDER_RELATIVE_PATH" value="" />
                <option name="ASSETS_FOLDER_RELATIVE_PATH" value="" />
                <option name="PROJECT_TYPE" value="$projectTypeValue" />
              </configuration>
              """.trimIndent(),
        ),
      )
      // This fails the whole build rather than attach a facet with no configuration.
      return JDOMUtil.write(FacetUtil.saveFacetConfiguration(configuration) ?: error("Failed to save facet configuration"))
    }

    /** Module type id of every created module. */
    private const val JAVA_MODULE = "JAVA_MODULE"

    /** How often (in modules) [build] checks for cancellation. */
    private const val CANCEL_CHECK_INTERVAL = 256

  }
}
