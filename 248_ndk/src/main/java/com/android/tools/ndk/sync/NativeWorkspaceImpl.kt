/*
 * Collects native C/C++ sources reported during a sync into a modifiable OCWorkspace, then mirrors
 * them into the IDE module model. Callers pick a module with setModule, then feed it sources,
 * build files, additional files and exclude dirs, all keyed by the current module name. addSource
 * groups sources into resolve configurations keyed by module, variant, ABI and a differentiating
 * index, and counts how often each switch set is used. preCommit prunes configurations that were
 * not touched and gathers compiler info; commit writes the workspace, rebuilds native source and
 * header roots for each touched module, and sets per-language defaults from the most used switch
 * set. setModule must come before any add or clear call, preCommit before commit, and dispose
 * releases the modifiable model.
 */
package com.android.tools.ndk.sync

import com.android.annotations.concurrency.Slow
import com.android.annotations.concurrency.UiThread
import com.android.tools.idea.gradle.project.facet.ndk.NativeHeaderRootType
import com.android.tools.idea.gradle.project.facet.ndk.NativeSourceRootType
import com.android.tools.idea.gradle.project.model.VariantAbi
import com.android.tools.idea.ndk.ModuleVariantAbi
import com.android.tools.idea.util.toIoFile
import com.android.tools.ndk.configuration.isValidNdkConfiguration
import com.android.tools.ndk.configuration.cxxCompilerKindFromExeFilename
import com.android.tools.ndk.configuration.cxxLanguageKind
import com.android.tools.ndk.configuration.establishResolveConfigurationDefaults
import com.android.tools.ndk.configuration.showMessagesBalloon
import com.android.tools.ndk.configuration.toVariantAbi
import com.android.utils.FileUtils
import com.google.common.collect.HashMultimap
import com.google.wireless.android.sdk.stats.GradleCppSyncStats
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ContentEntry
import com.intellij.openapi.roots.ModifiableRootModel
import com.intellij.openapi.roots.SourceFolder
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches.Format.RAW
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCVariant
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache
import java.io.File
import java.nio.file.Path
import org.jetbrains.jps.model.module.JpsModuleSourceRootType
import org.jetbrains.kotlin.utils.addIfNotNull
import org.jetbrains.plugins.gradle.util.GradleConstants

/**
 * removeStaleConfigurations decides whether preCommit drops configurations this pass never
 * touched; clientType supplies the cidr client key and decides whether sources get the third-party
 * NDK configuration check.
 */
class NativeWorkspaceImpl(
  val project: Project,
  private val modelsProvider: IdeModifiableModelsProvider,
  private val removeStaleConfigurations: Boolean = true,
  private val clientType: NativeWorkspaceClientType = NativeWorkspaceClientType.ANDROID_STUDIO
) : NativeWorkspace, Disposable {
  /**
   * Immutable [OCWorkspace]. Used to find changes between old and new
   */
  private val readonlyWorkspace: OCWorkspace
  /**
   * All edits go to this model, which is taken from readonlyWorkspace in init; nothing is visible
   * in the project until commit, and dispose releases it.
   */
  private val workspace: OCWorkspace.ModifiableModel
  /**
   * Configurations created or reused during this pass, across all modules; preCommit treats its
   * values as the set to keep, and commit keys the defaults by these keys.
   */
  private val configurations: MutableMap<ResolveConfigurationKey, OCResolveConfiguration.ModifiableModel>
  /**
   * Guava's HashMultimap keeps each (module, file) pair once, so repeated reports of the same
   * build file are not duplicated.
   */
  private val buildFilesByModule: HashMultimap<String, File>
  /**
   * Dirs under which no native source or header root may be added; they also become exclude
   * folders of any content entry that contains them.
   */
  private val excludeDirsByModule: HashMultimap<String, File>
  /**
   * Modules that clearConfig emptied, so updateContentRoots still visits them and can remove their
   * stale roots even if no sources were added back.
   */
  private val clearedModule: MutableSet<String>
  private val additionalFilesByModule: HashMultimap<String, File>
  /**
   * Per key, then per language, then per switch set: the number of sources that used that set;
   * commit picks the highest count as the default.
   */
  private val settingCounts: MutableMap<ResolveConfigurationKey, MutableMap<OCLanguageKind, MutableMap<CidrCompilerSwitches, Int>>>
  // One example virtual file of when a setting is used in usid. Used as an example file when setting the new defaults for the project
  private val settingsExamplars: MutableMap<CidrCompilerSwitches, VirtualFile>
  /**
   * Read by every add and clear call, so calling one of them before setModule throws an
   * UninitializedPropertyAccessException.
   */
  private lateinit var currentModule: String
  /**
   * Distinct switch sets seen for each variant, ABI and file in the current module; the sets are
   * insertion-ordered, which gives the differentiating index its meaning.
   */
  private val compilerSwitchesByVariantAbiAndFile: MutableMap<VariantAbiAndFile, MutableSet<CidrCompilerSwitches>>
  /**
   * These three counters only feed getStatsForCurrentModule and are reset whenever the module
   * changes.
   */
  private var currentModuleCFileCount: Int = 0
  private var currentModuleCppFileCount: Int = 0
  private var currentModuleCidrConfigCount: Int = 0

  /**
   * readonlyWorkspace must be assigned first because the modifiable model is derived from it.
   */
  init {
    readonlyWorkspace = OCWorkspace.getInstance(project)
    workspace = readonlyWorkspace.getModifiableModel(clientType.cidrClientKey, false)
    configurations = mutableMapOf()
    buildFilesByModule = HashMultimap.create()
    excludeDirsByModule = HashMultimap.create()
    clearedModule = mutableSetOf()
    additionalFilesByModule = HashMultimap.create()
    settingCounts = mutableMapOf()
    settingsExamplars = mutableMapOf()
    compilerSwitchesByVariantAbiAndFile = mutableMapOf()
  }

  /**
   * Calling again with the same module keeps the counters and switch map; a new module resets
   * them, while configurations, counts and per-module file maps keep accumulating.
   */
  override fun setModule(module: String) {
    if (::currentModule.isInitialized && currentModule == module) {
      return
    }

    currentModule = module
    compilerSwitchesByVariantAbiAndFile.clear()
    currentModuleCFileCount = 0
    currentModuleCppFileCount = 0
    currentModuleCidrConfigCount = 0
  }

  /**
   * Looks up each configuration's readonly counterpart by id to read its name and variant, so
   * configurations added during this pass (not yet in the readonly workspace) are never cleared
   * here. A configuration of the current module is removed when its variant can't be mapped or the
   * filter accepts it.
   */
  override fun clearConfig(filter: (VariantAbi) -> Boolean) {
    for (config in workspace.configurations) {
      val readonlyConfig = readonlyWorkspace.getConfigurationById(config.uniqueId) ?: continue
      val variantAbi = readonlyConfig.variant?.toVariantAbi()
      if (readonlyConfig.name != currentModule) continue
      if (variantAbi == null || filter(variantAbi)) {
        workspace.removeConfiguration(config)
        clearedModule.add(currentModule)
      }
    }
  }

  override fun addSource(variantAbi: VariantAbi,
                         source: File,
                         compilerExe: File,
                         workingDir: File,
                         switches: CidrCompilerSwitches) {
    // Check for valid configuration for 3rd party libraries.
    if (!this.clientType.isFirstParty && !isValidNdkConfiguration(switches.getList(RAW), workingDir.toPath())) {
      // For non-first-party clients, sources failing the NDK configuration check are dropped
      // before any key, configuration or count is recorded.
      return
    }

    // File.resolve leaves an absolute source unchanged; a relative one such as "src/a.c" with
    // working dir "/w" becomes "/w/src/a.c".
    val absoluteSource = workingDir.resolve(source)
    val key = this.generateDifferentiatingResolveConfigurationKey(compilerSwitchesByVariantAbiAndFile, variantAbi, absoluteSource, switches)
    // Reuses a configuration by its id string, for example "app | debug | arm64-v8a", from the
    // modifiable workspace; only when none exists is a new one added and the config counter
    // bumped.
    val config = this.configurations.computeIfAbsent(key) { existingResolveConfigurationModel ->
      workspace.getConfigurationById(existingResolveConfigurationModel.toString())
        ?: currentModuleCidrConfigCount++.let {
          workspace.addConfiguration(existingResolveConfigurationModel.toString(),
                                     existingResolveConfigurationModel.moduleVariantAbi.moduleName,
                                     existingResolveConfigurationModel.ocVariant)
        }
    }

    // The key, configuration and switch-set index are already recorded by now, so a source whose
    // file is missing still affects them.
    val mappedFile = VfsUtil.findFileByIoFile(absoluteSource, false)
    if (mappedFile == null) {
      logger.info("Expected C/C++ file '${absoluteSource}' is missing.")
      return
    }
    // Only C and C++ are accepted; any other kind throws an IllegalStateException and aborts the
    // sync of this source.
    val languageKind = cxxLanguageKind(absoluteSource, switches.getList(RAW))
    when (languageKind) {
      CLanguageKind.C -> currentModuleCFileCount++
      CLanguageKind.CPP -> currentModuleCppFileCount++
      else -> error("Unknown language kind")
    }
    val settings = config.addSource(mappedFile, languageKind)
    settings.setCompiler(cxxCompilerKindFromExeFilename(compilerExe), compilerExe, workingDir)
    settings.compilerSwitches = switches
    // Example: two C++ files using switches S and one using T under the same key give {CPP: {S: 2,
    // T: 1}}.
    settingCounts.computeIfAbsent(key) {mutableMapOf()}
      .computeIfAbsent(languageKind) {mutableMapOf()}
      .compute(switches) { _, count -> 1 + (count ?: 0)}
    // The first file seen with a switch set stays its exemplar; later files with the same set
    // don't replace it.
    settingsExamplars.computeIfAbsent(switches) { mappedFile }
  }

  /**
   * Additional files are later marked as project files and, when outside every merged source root,
   * tracked one by one.
   */
  override fun addAdditionalFile(file: File) {
    additionalFilesByModule.put(currentModule, file)
  }

  override fun addBuildFiles(buildFiles: Iterable<File>) {
    buildFilesByModule.putAll(currentModule, buildFiles)
  }

  override fun addExcludeDirs(dirs: Iterable<File>) {
    excludeDirsByModule.putAll(currentModule, dirs)
  }

  /**
   * Counts cover only sources added since the last module switch. Distinct flag lists are counted
   * across all variant and file pairs, so files using S, S and T give 2.
   */
  fun getStatsForCurrentModule(): GradleCppSyncStats.NativeModuleStats {
    return GradleCppSyncStats.NativeModuleStats.newBuilder()
      .also {
        it.cSourceFileCount = currentModuleCFileCount
        it.cppSourceFileCount = currentModuleCppFileCount
        it.distinctCompilerFlagListsCount = compilerSwitchesByVariantAbiAndFile.values.asSequence().flatten().distinct().count()
        it.cidrConfigurationCount = currentModuleCidrConfigCount
      }
      .build()
  }

  /**
   * Finds a [ResolveConfigurationKey] to map this file to a cidr variant. If there are multiple
   * [CidrCompilerSwitches] for a unique [VariantAbi] and file combination, we need a way to differentiate which
   * cidr variant we will use for those sources.
   *
   * This determines that by assigning an index to each new switch set, and attaching that index to the ABI in
   * the order we encounter them.
   *
   * @param variantAbi the variant and abi combination.
   * @param source the c/cpp file used in this source configuration.
   * @param switches the compiler switches used for this configuration.
   */
  private fun generateDifferentiatingResolveConfigurationKey(
    map: MutableMap<VariantAbiAndFile, MutableSet<CidrCompilerSwitches>>,
    variantAbi: VariantAbi,
    source: File,
    switches: CidrCompilerSwitches
  ): ResolveConfigurationKey {
    val key = VariantAbiAndFile(variantAbi, source)

    // Adding a set already present changes nothing, so its earlier position and index are kept.
    val switchesForKey: MutableSet<CidrCompilerSwitches> = map.computeIfAbsent(key) { mutableSetOf() }
    switchesForKey.add(switches)

    // The index is the position of this switch set among the distinct sets seen for this variant, ABI and file.
    // For example, switches A give 1 and a later, different set B for the same file gives 2, so
    // that file's sources land in a second configuration.
    return ResolveConfigurationKey(variantAbi.toModuleVariantAbi(), switchesForKey.indexOf(switches) + 1)
  }

  /**
   * Uses currentModule at call time, so the key belongs to whichever module was set last.
   */
  private fun VariantAbi.toModuleVariantAbi(): ModuleVariantAbi = ModuleVariantAbi(currentModule, variant, abi)

  /**
   * Equality relies on File.equals, which compares path strings, so differently spelled paths to
   * the same file count as different keys.
   */
  private data class VariantAbiAndFile(val variantAbi: VariantAbi, val file: File)

  /**
   * Releases the modifiable model; its changes are lost if commit has not run.
   */
  override fun dispose() {
    workspace.dispose()
  }

  /**
   * Removes configurations not touched this pass (when enabled) and those whose readonly variant
   * can't be mapped; configurations missing from the readonly workspace skip the variant check.
   * Compiler info is then gathered for touched configurations before the model's own preCommit.
   */
  @Slow
  fun preCommit(indicator: ProgressIndicator) {
    val resolveConfigurationKeys = configurations.values.toSet()

    for (config in workspace.configurations) {
      if (removeStaleConfigurations && config !in resolveConfigurationKeys) {
        workspace.removeConfiguration(config)
      }
      val readonlyConfig = readonlyWorkspace.getConfigurationById(config.uniqueId) ?: continue
      val variantAbi = readonlyConfig.variant?.toVariantAbi()
      if (variantAbi == null) {
        workspace.removeConfiguration(config)
      }
    }

    val messages = processCompilerSettings(project, indicator, configurations)
    showErrorsIfApplicable(messages)

    workspace.preCommit()
  }

  /**
   * Nothing is shown when no configuration was touched; errors and warnings go to separate
   * balloons of matching notification type.
   */
  private fun showErrorsIfApplicable(messages: MultiMap<ResolveConfigurationKey, CompilerInfoCache.Message>) {
    if (configurations.isEmpty()) {
      return
    }

    showMessagesBalloon(project, CompilerInfoCache.Message.Type.ERROR, NotificationType.ERROR, messages)
    showMessagesBalloon(project, CompilerInfoCache.Message.Type.WARNING, NotificationType.WARNING, messages)
  }

  /**
   * The workspace is committed under a write lock first; the header dir cache is refreshed next
   * because updateContentRoots reads header dirs from it.
   */
  @UiThread
  fun commit() {
    WriteAction.run<Throwable> {
      workspace.commit()
    }
    val nativeHeaderDirCache = NativeHeaderDirCache.getInstance(project)
    nativeHeaderDirCache.refresh()

    updateContentRoots(nativeHeaderDirCache)

    // For each key and language, maxBy returns the first entry with the highest count in insertion
    // order, so {S: 2, T: 1} yields ("app | debug | arm64-v8a", CPP, exemplar of S). getValue
    // can't miss because addSource fills both maps together.
    val exemplars = settingCounts.entries.flatMap { toolchainCounts ->
      toolchainCounts.value.map { kindCounts ->
        val mostUsedSettings = kindCounts.value
          .maxBy { it.value }.key
        val exemplar = settingsExamplars.getValue(mostUsedSettings)
        Triple(toolchainCounts.key.toString(), kindCounts.key, exemplar)
      }
    }

    // With no recorded sources, existing defaults are left as they are.
    if (exemplars.isEmpty()) {
      return
    }
    establishResolveConfigurationDefaults(project, exemplars)
  }

  /**
   * Uniquely keys an [OCResolveConfiguration] with a unique ABI.
   */
  private data class ResolveConfigurationKey(val moduleVariantAbi: ModuleVariantAbi,
                                             val differentiatingIndex: Int) {
    /**
     * Doubles as the configuration id, so its format must stay stable for addSource to find
     * existing configurations; the second switch set gives "app | debug | x86_64 (2)".
     */
    override fun toString(): String {
      return with(moduleVariantAbi) { "$moduleName | $variantName | $abiWithDifferentiator" }
    }

    /**
     * The variant is built from the variant name and the ABI with its differentiator, leaving out
     * a null name.
     */
    val ocVariant: OCVariant
      get() = OCVariant(listOfNotNull(moduleVariantAbi.variantName, abiWithDifferentiator))

    // Don't bother appending 1 if it is the first differentiator since it is not needed.
    private val abiWithDifferentiator: String
      get() = if (differentiatingIndex == 1)
        moduleVariantAbi.abiName
      else
        "${moduleVariantAbi.abiName} ($differentiatingIndex)"
  }

  /**
   * Reads the readonly workspace after commit, so it covers every module's configurations, not
   * only those touched this pass.
   */
  private fun updateContentRoots(nativeHeaderDirCache: NativeHeaderDirCache) {
    // Resolve the configurations from the *readonly* workspace.
    val configurations = readonlyWorkspace.configurations
    val sourceFilesByModuleName =
      configurations
        .groupBy { it.name }
        .mapValues { (_, configs) -> configs.flatMap { toolchainConfig -> toolchainConfig.sources }.map { it.toIoFile() } }

    // Approximate because a source listed in several configurations is counted once per
    // configuration.
    val approximateProjectFileCount =
      sourceFilesByModuleName.values.sumOf { files -> files.size } +
      additionalFilesByModule.size()

    // The filter service is emptied and then refilled with every source, additional and build file
    // before the project view refresh.
    val filterService = NativeProjectFileFilterService.getInstance(project)
    filterService.clear(approximateProjectFileCount)

    sourceFilesByModuleName.values.flatten().forEach { filterService.markProjectFile(it) }
    additionalFilesByModule.values().forEach { filterService.markProjectFile(it) }
    buildFilesByModule.values().forEach { filterService.markProjectFile(it) }
    filterService.refreshProjectViewIfNeeded()
    // All modules' additional native files are cleared here and rebuilt by the loop below.
    AdditionalNativeFileService.getInstance(project).additionalNativeFiles.clear()

    // The union also includes modules with only build files, exclude dirs or cleared
    // configurations, so their roots are synced too; names the models provider doesn't know are
    // skipped.
    for (moduleName in sourceFilesByModuleName.keys union buildFilesByModule.keySet() union excludeDirsByModule.keySet() union clearedModule) {
      val module = modelsProvider.findIdeModule(moduleName) ?: continue
      // Candidate native roots are the parent dirs of source files, deduplicated.
      val sourceFolders = (sourceFilesByModuleName[moduleName]
        ?.mapNotNull { it.parentFile }
        ?.toSet() ?: emptySet())
      val buildFileFolders = buildFilesByModule.get(moduleName).mapNotNull { it.parentFile }.toSet()
      val additionalFileFolders = additionalFilesByModule.get(moduleName).mapNotNull { it.parentFile }.toSet()
      // A dir is rejected when it equals or lies under any exclude dir of this module.
      val sourceFilter = { sourceDir: File ->
        excludeDirsByModule.get(moduleName).none { excludeDir ->
          VfsUtil.isAncestor(excludeDir, sourceDir, false)
        }
      }
      val model = modelsProvider.getModifiableRootModel(module)

      // Native source and header roots currently known to the module.
      val nativeSourceRootsSet = model.contentEntries.asSequence()
        .flatMap { it.sourceFolders.asSequence() }
        .filter { setOf(NativeSourceRootType, NativeHeaderRootType).contains(it.rootType) }
        .mapNotNull { it.file?.toIoFile() }
        .toSet()

      // We use the intellij provided source roots plus the project base path to catch and block when the native build system
      // lists one of them as a source directory.
      val nonNativeSourceRoots = modelsProvider.getSourceRoots(module)
        .map { it.toIoFile() }
        .plus(listOfNotNull(project.basePath?.let { File(it) }))
        .filter { it.isDirectory && !(nativeSourceRootsSet.contains(it))}
        .toMutableList()

      // The user home dir is also blocked from becoming a native root.
      System.getProperty("user.home")?.let {
        nonNativeSourceRoots.add(File(it))
      }

      // Folders of native files that are not excluded.
      val nativeSourceFolders =
        (sourceFolders + buildFileFolders + additionalFileFolders)
          .filter(sourceFilter)

      val nativeSourceDir = NativeSourceRootType as JpsModuleSourceRootType<*>
      // The merged roots both become the native source roots and decide which header dirs and
      // files need no separate tracking.
      val mergedSourceRoots = mergeSourceRoots(
        nativeSourceFolders.map { it.toPath() },
        nonNativeSourceRoots.map { it.toPath() })

      syncSourceRoots(
        module,
        model,
        nativeSourceDir,
        mergedSourceRoots
      )

      // Header dirs come from the refreshed cache, deduplicated, not excluded and not the same as
      // any blocked root.
      val nativeHeaderFolders = nativeHeaderDirCache.getNativeHeaderDirs(moduleName).asSequence()
        .map { it.dir }
        .distinct()
        .filter(sourceFilter)
        .filter {
          // FileUtils.isSameFile compares the files themselves rather than path strings.
          nonNativeSourceRoots.none { file: File -> FileUtils.isSameFile(file, it)}
         }
        // Header folders already inside a merged source root are skipped.
        .filter { headerDir -> mergedSourceRoots.none { VfsUtil.isAncestor(it.toFile(), headerDir, false) } }
        .map { it.toPath() }
        .toList()

      val nativeHeaderType = NativeHeaderRootType as JpsModuleSourceRootType<*>

      syncSourceRoots(
        module,
        model,
        nativeHeaderType,
        nativeHeaderFolders
      )

      // Native files outside every merged source root are recorded per module so they can still be
      // found.
      val vfManager = VirtualFileManager.getInstance()
      val additionalNativeFileService = AdditionalNativeFileService.getInstance(project)
      for (nativeFiles in listOfNotNull(
        sourceFilesByModuleName[module.name],
        buildFilesByModule[module.name],
        additionalFilesByModule[module.name]
      )) {
        for (nativeFile in nativeFiles) {
          // Make sure the file isn't in a known source folder.
          if (mergedSourceRoots.any { VfsUtil.isAncestor(it.toFile(), nativeFile, false) }) continue
          additionalNativeFileService.additionalNativeFiles
            .computeIfAbsent(module.name) { mutableSetOf() }
            .addIfNotNull(vfManager.findFileByNioPath(nativeFile.toPath()))
        }
      }
    }
  }

  /**
   * Diffs the module's existing folders of this root type against the wanted roots: roots already
   * there are kept, new ones added and missing ones removed. Example: existing {a, b} and wanted
   * {b, c} add c and remove a.
   */
  private fun syncSourceRoots(module: Module,
                              model: ModifiableRootModel,
                              sourceRootType: JpsModuleSourceRootType<*>,
                              sourceRoots: List<Path>) {
    val projectModelSource = ExternalSystemApiUtil.toExternalSource(GradleConstants.SYSTEM_ID)

    val contentEntriesBySourceFolder = mutableMapOf<VirtualFile, Pair<SourceFolder, ContentEntry>>()
    for (contentEntry in model.contentEntries) {
      for (sourceFolder in contentEntry.getSourceFolders(sourceRootType)) {
        // Folders whose virtual file can't be resolved are left out, so they are never removed
        // here.
        contentEntriesBySourceFolder[sourceFolder.file ?: continue] = sourceFolder to contentEntry
      }
    }
    val nativeSourceDirsInStudio = contentEntriesBySourceFolder.keys

    // Wanted roots that don't exist in the VFS are dropped.
    val nativeSourceDirsFromSync = sourceRoots
      .mapNotNull { VfsUtil.findFileByIoFile(it.toFile(), false) }
      .toSet()

    val sourceDirsToAdd = nativeSourceDirsFromSync - nativeSourceDirsInStudio
    val sourceDirsToRemove = nativeSourceDirsInStudio - nativeSourceDirsFromSync

    // A new root joins the first content entry that contains it; otherwise a new content entry
    // owned by the Gradle external source is created.
    for (sourceDirToAdd in sourceDirsToAdd) {
      val contentEntry =
          model.contentEntries.firstOrNull { candidate: ContentEntry ->
            val ioFile = candidate.file?.toIoFile() ?: return@firstOrNull false
            FileUtil.isAncestor(ioFile, sourceDirToAdd.toIoFile(), false)
          } ?: model.addContentEntry(sourceDirToAdd, projectModelSource)
      if (contentEntry.excludeFolders.any { it.file == sourceDirToAdd }) continue // do not add excluded dirs
      contentEntry.addSourceFolder(sourceDirToAdd.url, sourceRootType, projectModelSource)
    }
    for (sourceDirToRemove in sourceDirsToRemove) {
      // The lookup always succeeds because the remove set is taken from this map's keys.
      val (sourceFolder, contentEntry) = contentEntriesBySourceFolder[sourceDirToRemove]!!
      contentEntry.removeSourceFolder(sourceFolder)
      // sourceFolders covers every root type, so an entry is removed only when no folder of any
      // kind remains.
      if (contentEntry.sourceFolders.isEmpty()) {
        model.removeContentEntry(contentEntry)
      }
    }
    // Exclude dirs are added to every content entry that contains them, including entries just
    // created above.
    for (contentEntry in model.contentEntries) {
      for (excludeDir in excludeDirsByModule[module.name]) {
        if (FileUtil.isAncestor(contentEntry.file?.toIoFile() ?: continue, excludeDir, false)) {
          contentEntry.addExcludeFolder(VfsUtil.fileToUrl(excludeDir))
        }
      }
    }
  }

  companion object {
    /**
     * Schedules every configuration in one session, waits for all jobs, and returns the messages
     * grouped by the caller's key. project.basePath!! throws when the project has no base path.
     */
    @Slow
    fun <TKey> processCompilerSettings(project: Project,
                                       indicator: ProgressIndicator,
                                       configurations: Map<TKey, OCResolveConfiguration.ModifiableModel>): MultiMap<TKey, CompilerInfoCache.Message> {
      val cache = CompilerInfoCache()
      val session = cache.createSession(indicator)
      val toolEnvironment = CidrToolEnvironment()

      session.setExpectedJobsCount(configurations.size)
      for ((key, model) in configurations) {
        session.schedule(key, model, toolEnvironment, project.basePath!!)
      }

      return MultiMap<TKey, CompilerInfoCache.Message>().also {
        session.waitForAll(it)
      }
    }

    /**
     * Used to log sources whose files can't be found.
     */
    private val logger = Logger.getInstance(NativeWorkspaceImpl::class.java)
  }
}
