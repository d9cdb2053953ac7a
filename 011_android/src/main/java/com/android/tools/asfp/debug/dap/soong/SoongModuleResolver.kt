package com.android.tools.asfp.debug.dap.soong

import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.ext.nameValue
import com.android.tools.asfp.project.AsfpProjectMetadata
import com.android.tools.asfp.project.getAndroidBuildTopPath
import com.android.tools.asfp.sync.SoongSyncManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.toNioPathOrNull
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.getApplication
import java.nio.file.Path

/**
 * Project-scoped service responsible for resolving process names,
 * module names, image paths, and Blueprint/module_info declarations
 * to Soong modules. Merges signals from two data sources:
 *
 *   - [BlueprintModuleSource] — Blueprint (`Android.bp`) declarations.
 *   - [ModuleInfoModuleSource] — the module-info database.
 */
@Service(Service.Level.PROJECT)
class SoongModuleResolver(private val project: Project) {

  companion object {
    const val DB_FILE_NAME = "dap-targets.v1.db"

    @JvmStatic
    fun getInstance(project: Project): SoongModuleResolver {
      return project.service<SoongModuleResolver>()
    }

    private fun resolveDefaultDbPath(project: Project): Path {
      return SoongSyncManager.getInstance(project).syncStorage.dapTargetsDbPath
    }

    /**
     * Returns `true` when the [filePath] is an `Android.bp` that belongs to the Blueprint
     * directory [bpDir].
     */
    internal fun isAndroidBpOf(filePath: String, bpDir: String, buildTop: String? = null): Boolean {
      // Comparison is done on strings, so both sides are normalized and use forward slashes.
      // Otherwise a Windows-style path would never equal the expected path.
      val normalizedFile = Path.of(filePath).normalize().toString().replace('\\', '/')
      val bpPath = Path.of(bpDir).normalize()
      if (bpPath.isAbsolute) {
        val expected = bpPath.resolve("Android.bp").toString().replace('\\', '/')
        return normalizedFile == expected
      }
      // A bpDir of "." or "" means the build top itself, so the suffix becomes just "Android.bp".
      // For example, "frameworks/base/" becomes the suffix "frameworks/base/Android.bp".
      val relativeDir = bpPath.toString().replace('\\', '/').trim('/').let { if (it == ".") "" else it }
      val suffix = if (relativeDir.isEmpty()) "Android.bp" else "$relativeDir/Android.bp"
      if (buildTop != null) {
        // Trailing slashes are trimmed so that a top of "/src/aosp/" and a top of "/src/aosp" both
        // give "/src/aosp/frameworks/base/Android.bp".
        val normalizedTop = Path.of(buildTop).normalize().toString().replace('\\', '/').trimEnd('/')
        val expected = if (normalizedTop.isEmpty()) suffix else "$normalizedTop/$suffix"
        return normalizedFile == expected
      }
      // Without a build top, a relative file path is compared as is; an absolute one
      // is compared with its first path component ignored.
      if (!normalizedFile.startsWith("/")) {
        return normalizedFile == suffix
      }
      // Only one leading component is dropped. For example, "/top/frameworks/base/Android.bp"
      // becomes "frameworks/base/Android.bp". A path with no second '/' yields "", which never
      // equals the non-empty suffix.
      return normalizedFile.removePrefix("/").substringAfter('/', "") == suffix
    }
  }

  /**
   * The product-out directory and the build top are passed as a lambda and a function reference
   * rather than as values. The database can then read them when called instead of fixing them at
   * construction.
   */
  val moduleInfoDatabase: ModuleInfoDatabase =
    ModuleInfoDatabase(
      resolveDefaultDbPath(project),
      { SoongSyncManager.getInstance(project).syncState?.androidProductOut },
      ::resolveBuildTop,
    )

  val blueprintSource = BlueprintModuleSource(project)
  val moduleInfoSource = ModuleInfoModuleSource(moduleInfoDatabase)

  /**
   * Returns the current [SoongModuleSources] availability snapshot based
   * on which data sources are ready.
   */
  fun availableSources(): SoongModuleSources {
    val bpReady = blueprintSource.isReady
    val miReady = moduleInfoSource.isReady
    // BOTH must be tested first, because each single-source branch would also match when both
    // sources are ready.
    return when {
      bpReady && miReady -> SoongModuleSources.BOTH
      miReady -> SoongModuleSources.MODULE_INFO_ONLY
      bpReady -> SoongModuleSources.BLUEPRINT_ONLY
      else -> SoongModuleSources.NONE
    }
  }

  /**
   * Returns `true` when the module-info source is ready.
   */
  fun isModuleInfoReady(): Boolean = moduleInfoSource.isReady

  /**
   * Resets the [ModuleInfoDatabase].
   */
  fun resetModuleInfoDatabase() {
    moduleInfoDatabase.reset()
  }

  /**
   * Looks up a Soong module by its exact name, combining data from
   * whichever sources are currently available.
   *
   * When both sources have the module, the two views are
   * [reconciled][SoongModuleReconciler.reconcile]. Falls back to a single
   * source when the other has no result or is not ready.
   *
   * @param moduleName The exact Soong module name to look up.
   * @return A [SoongTargetDescriptor] if the module is found, or `null` if not found.
   */
  fun findByName(moduleName: String): SoongTargetDescriptor? {
    return when (availableSources()) {
      SoongModuleSources.BOTH -> {
        val miDesc = moduleInfoSource.findByName(moduleName)
        // Pass the bpDir hint from module-info to the Blueprint lookup.
        val bpDesc = blueprintSource.findByName(moduleName, miDesc?.bpDir)
        if (bpDesc != null && miDesc != null) {
          // The Blueprint descriptor's directory wins. The module-info directory is used only when
          // Blueprint gives none.
          val effectiveBpDir = bpDesc.bpDir ?: miDesc.bpDir
          val bpStale = isBpModifiedSinceSync(effectiveBpDir)
          SoongModuleReconciler.reconcile(bpDesc, miDesc, bpStale)
        } else {
          // At most one side is non-null here; null when neither source knows the name.
          bpDesc ?: miDesc
        }
      }
      SoongModuleSources.MODULE_INFO_ONLY -> {
        val miDesc = moduleInfoSource.findByName(moduleName) ?: return null
        // Blueprint is not ready, so it is only searched in the directory that module-info names.
        // Without a bpDir there, the module-info descriptor is returned alone.
        val bpDesc = miDesc.bpDir?.let { blueprintSource.findInBpDir(moduleName, it) }
        if (bpDesc != null) {
          val effectiveBpDir = bpDesc.bpDir ?: miDesc.bpDir
          val bpStale = isBpModifiedSinceSync(effectiveBpDir)
          SoongModuleReconciler.reconcile(bpDesc, miDesc, bpStale)
        } else {
          miDesc
        }
      }
      SoongModuleSources.BLUEPRINT_ONLY -> blueprintSource.findByName(moduleName)
      SoongModuleSources.NONE -> null
    }
  }

  /**
   * Returns `true` if the module is declared in any available source.
   * Returns `null` when no sources are available.
   */
  fun isDeclared(moduleName: String): Boolean? {
    return when (availableSources()) {
      // Blueprint is checked first; module-info is queried only when Blueprint does not declare
      // the name.
      SoongModuleSources.BOTH -> blueprintSource.isDeclared(moduleName) || moduleInfoSource.isDeclared(moduleName)
      SoongModuleSources.MODULE_INFO_ONLY -> moduleInfoSource.isDeclared(moduleName)
      SoongModuleSources.BLUEPRINT_ONLY -> blueprintSource.isDeclared(moduleName)
      SoongModuleSources.NONE -> null
    }
  }

  /**
   * Searches for module name completion candidates with the given [prefix],
   * filtered by [categories] and limited to [limit] results.
   *
   * Results are split by source availability:
   * - **BOTH**: merge by module name, reconciling modules known to both sources;
   *   the merged list is sorted by module name.
   * - **BLUEPRINT_ONLY**: Blueprint source results.
   * - **MODULE_INFO_ONLY**: module-info source results.
   */
  fun searchByPrefix(
    prefix: String,
    categories: Set<SoongModuleCategory>,
    limit: Int,
  ): List<SoongTargetDescriptor> {
    return when (availableSources()) {
      SoongModuleSources.BOTH -> {
        val bpResults = blueprintSource.searchByPrefix(prefix, categories, limit)
        // Each source is capped at limit on its own, so the merged map can hold up to twice the
        // limit before the final take.
        val miResults = moduleInfoSource.searchByPrefix(prefix, categories, limit)
        val miByName = miResults.associateBy { it.moduleName }
        val merged = LinkedHashMap<String, SoongTargetDescriptor>()
        for (bpDesc in bpResults) {
          // The full lookup covers modules that module-info has but left out of its capped or
          // filtered prefix results.
          val miDesc = miByName[bpDesc.moduleName] ?: moduleInfoSource.findByName(bpDesc.moduleName)
          merged[bpDesc.moduleName] =
            if (miDesc != null) {
              val effectiveBpDir = bpDesc.bpDir ?: miDesc.bpDir
              val bpStale = isBpModifiedSinceSync(effectiveBpDir)
              SoongModuleReconciler.reconcile(bpDesc, miDesc, bpStale)
            } else {
              bpDesc
            }
        }
        for (miDesc in miResults) {
          // Modules already merged from the Blueprint pass are not looked up again.
          if (merged.containsKey(miDesc.moduleName)) continue
          // Pass the bpDir hint from module-info to the Blueprint lookup.
          val bpDesc = blueprintSource.findByName(miDesc.moduleName, miDesc.bpDir)
          merged[miDesc.moduleName] =
            if (bpDesc != null) {
              val effectiveBpDir = bpDesc.bpDir ?: miDesc.bpDir
              val bpStale = isBpModifiedSinceSync(effectiveBpDir)
              SoongModuleReconciler.reconcile(bpDesc, miDesc, bpStale)
            } else {
              miDesc
            }
        }
        // Sorting happens before take, so the kept entries are the lowest names across both
        // sources, not whichever source came first.
        merged.values.sortedBy { it.moduleName }.take(limit)
      }
      SoongModuleSources.MODULE_INFO_ONLY -> moduleInfoSource.searchByPrefix(prefix, categories, limit)
      SoongModuleSources.BLUEPRINT_ONLY -> blueprintSource.searchByPrefix(prefix, categories, limit)
      SoongModuleSources.NONE -> emptyList()
    }
  }

  /**
   * Identifies the Soong module corresponding to a running Android process.
   *
   * Asks each available source and reconciles their match signals:
   * - **Both match the same module**: reconciled into a single descriptor.
   * - **Matches disagree**: an exact device path match from module-info wins,
   *   otherwise the Blueprint match is used.
   * - **Only one matches**: return that match, enriched from the other source if possible.
   *
   * @param executablePath The absolute path to the executable on the device.
   * @param processName The process name to match against.
   * @return A [SoongModuleMatch] if a module is found, or `null` if no match exists.
   */
  fun identifyProcess(
    executablePath: String?,
    processName: String?,
  ): SoongModuleMatch? {
    return when (availableSources()) {
      SoongModuleSources.BOTH -> {
        val miMatch = moduleInfoSource.identifyProcess(executablePath, processName)
        val bpMatch = blueprintSource.identifyProcess(executablePath, processName)
        reconcileMatches(miMatch, bpMatch)
      }
      SoongModuleSources.MODULE_INFO_ONLY -> moduleInfoSource.identifyProcess(executablePath, processName)
      SoongModuleSources.BLUEPRINT_ONLY -> blueprintSource.identifyProcess(executablePath, processName)
      SoongModuleSources.NONE -> null
    }
  }

  /**
   * Identifies a Soong module from image descriptor data.
   *
   * Results are reconciled the same way as [identifyProcess].
   *
   * @param devicePath The device path of the image.
   * @param fileName The leaf file name.
   * @param categories Acceptable module categories.
   * @return A [SoongModuleMatch], or `null` if no match exists.
   */
  fun identifyImage(
    devicePath: String,
    fileName: String,
    categories: Set<SoongModuleCategory>,
  ): SoongModuleMatch? {
    return when (availableSources()) {
      SoongModuleSources.BOTH -> {
        val miMatch = moduleInfoSource.identifyImage(devicePath, fileName, categories)
        val bpMatch = blueprintSource.identifyImage(devicePath, fileName, categories)
        reconcileMatches(miMatch, bpMatch)
      }
      SoongModuleSources.MODULE_INFO_ONLY ->
        moduleInfoSource.identifyImage(devicePath, fileName, categories)
      SoongModuleSources.BLUEPRINT_ONLY ->
        blueprintSource.identifyImage(devicePath, fileName, categories)
      SoongModuleSources.NONE -> null
    }
  }

  /**
   * Combines the module-info and Blueprint matches into one [SoongModuleMatch],
   * reconciling descriptors from both sources where possible.
   */
  private fun reconcileMatches(
    miMatch: SoongModuleMatch?,
    bpMatch: SoongModuleMatch?,
  ): SoongModuleMatch? {
    if (miMatch != null && bpMatch != null) {
      // Same module name — reconcile the two views.
      if (miMatch.descriptor.moduleName == bpMatch.descriptor.moduleName) {
        val effectiveBpDir = bpMatch.descriptor.bpDir ?: miMatch.descriptor.bpDir
        val bpStale = isBpModifiedSinceSync(effectiveBpDir)
        val reconciled = SoongModuleReconciler.reconcile(bpMatch.descriptor, miMatch.descriptor, bpStale)
        // Keep the exact-device-path signal from "miMatch".
        return SoongModuleMatch(reconciled, miMatch.matchedByExactDevicePath)
      }
      // Different module names: prefer the module-info match when it matched the exact
      // device path, otherwise the Blueprint match, then enrich it from both sources.
      val primary = if (miMatch.matchedByExactDevicePath) miMatch else bpMatch
      val blueprintDesc = blueprintSource.findByName(primary.descriptor.moduleName, primary.descriptor.bpDir)
      val moduleInfoDesc = moduleInfoSource.findByName(primary.descriptor.moduleName)
      return if (blueprintDesc != null && moduleInfoDesc != null) {
        val effectiveBpDir = blueprintDesc.bpDir ?: moduleInfoDesc.bpDir
        val bpStale = isBpModifiedSinceSync(effectiveBpDir)
        SoongModuleMatch(
          SoongModuleReconciler.reconcile(blueprintDesc, moduleInfoDesc, bpStale),
          primary.matchedByExactDevicePath,
        )
      } else primary
    }

    // Only one source matched: enrich from the other source.
    if (miMatch != null) {
      val bpDesc = blueprintSource.findByName(miMatch.descriptor.moduleName, miMatch.descriptor.bpDir)
      return if (bpDesc != null) {
        val effectiveBpDir = bpDesc.bpDir ?: miMatch.descriptor.bpDir
        val bpStale = isBpModifiedSinceSync(effectiveBpDir)
        SoongModuleMatch(
          SoongModuleReconciler.reconcile(bpDesc, miMatch.descriptor, bpStale),
          miMatch.matchedByExactDevicePath,
        )
      } else miMatch
    }

    // Reached only when module-info had no match.
    if (bpMatch != null) {
      val miDesc = moduleInfoSource.findByName(bpMatch.descriptor.moduleName)
      return if (miDesc != null) {
        val effectiveBpDir = bpMatch.descriptor.bpDir ?: miDesc.bpDir
        val bpStale = isBpModifiedSinceSync(effectiveBpDir)
        SoongModuleMatch(
          SoongModuleReconciler.reconcile(bpMatch.descriptor, miDesc, bpStale),
          bpMatch.matchedByExactDevicePath,
        )
      } else bpMatch
    }

    // Neither source matched.
    return null
  }

  /**
   * Returns descriptors for all targets whose Blueprint declaration or
   * module-info entry references the given file path.
   *
   * When both sources are ready, results are merged by module name:
   * matching descriptors are
   * [reconciled][SoongModuleReconciler.reconcile], and source-exclusive
   * descriptors are included as-is.
   */
  fun findTargetsForSourceFile(relFilePath: String): List<SoongTargetDescriptor> {
    return when (availableSources()) {
      SoongModuleSources.BOTH -> {
        val bpResults = blueprintSource.findTargetsForSourceFile(relFilePath)
        val miResults = moduleInfoSource.findTargetsForSourceFile(relFilePath)
        val merged = LinkedHashMap<String, SoongTargetDescriptor>()
        for (bpDesc in bpResults) {
          // Each Blueprint result is looked up by name, not taken from miResults, so module-info
          // data is used even for entries missing from its own file search.
          val miDesc = moduleInfoSource.findByName(bpDesc.moduleName)
          merged[bpDesc.moduleName] =
            if (miDesc != null) {
              val effectiveBpDir = bpDesc.bpDir ?: miDesc.bpDir
              val bpStale = isBpModifiedSinceSync(effectiveBpDir)
              SoongModuleReconciler.reconcile(bpDesc, miDesc, bpStale)
            } else {
              bpDesc
            }
        }
        for (miDesc in miResults) {
          if (!merged.containsKey(miDesc.moduleName)) {
            val bpDesc = blueprintSource.findByName(miDesc.moduleName, miDesc.bpDir)
            merged[miDesc.moduleName] =
              if (bpDesc != null) {
                val effectiveBpDir = bpDesc.bpDir ?: miDesc.bpDir
                val bpStale = isBpModifiedSinceSync(effectiveBpDir)
                SoongModuleReconciler.reconcile(bpDesc, miDesc, bpStale)
              } else {
                miDesc
              }
          }
        }
        // Insertion order is kept: Blueprint results first, then modules known only to
        // module-info. No sorting is applied.
        merged.values.toList()
      }
      SoongModuleSources.MODULE_INFO_ONLY -> moduleInfoSource.findTargetsForSourceFile(relFilePath)
      SoongModuleSources.BLUEPRINT_ONLY -> blueprintSource.findTargetsForSourceFile(relFilePath)
      SoongModuleSources.NONE -> emptyList()
    }
  }

  /**
   * Opens the `Android.bp` file declaring [moduleName] at that module's text offset.
   *
   * Prefers the Blueprint declaration when the Blueprint source is ready; falls
   * back to resolving `bpDir` against the Android build top [resolveBuildTop].
   *
   * Returns `null` when the module or its `Android.bp` cannot be found.
   */
  fun openFileDescriptorForModule(moduleName: String): OpenFileDescriptor? {
    if (blueprintSource.isReady) {
      BlueprintDeclarations.declaration(project, moduleName)?.let { element ->
        val vFile = element.containingFile?.virtualFile ?: return@let
        return OpenFileDescriptor(project, vFile, element.textOffset)
      }
    }
    val descriptor = findByName(moduleName) ?: return null
    val bpDir = descriptor.bpDir ?: return null
    val virtualFile = findAndroidBp(bpDir) ?: return null
    // Without a recorded offset, the file opens at its start.
    return OpenFileDescriptor(project, virtualFile, descriptor.textOffset ?: 0)
  }

  /**
   * Returns a PSI element positioned on the module's declaration for
   * jump-to-definition.
   */
  suspend fun declarationElement(moduleName: String): PsiElement? {
    val candidates = candidateModuleNames(moduleName)
    if (blueprintSource.isReady) {
      val anchor =
        readAction {
          // In dumb mode the declaration lookup is skipped, and the code falls through to the
          // file-based search below.
          if (DumbService.isDumb(project)) {
            null
          } else {
            // Try the original module name first (e.g. "mm-test-app.vendor"), then
            // the base name with the suffix stripped ("mm-test-app").
            candidates.firstNotNullOfOrNull { name ->
              BlueprintDeclarations.declaration(project, name)?.let(BlueprintDeclarations::anchorLeaf)
            }
          }
        }
      if (anchor != null) {
        return anchor
      }
    }
    // Fallback: try each candidate name against the metadata source to find an Android.bp.
    val descriptor =
      readAction {
        // The first candidate name that resolves wins, so the exact name is preferred over the
        // suffix-stripped base.
        candidates.firstNotNullOfOrNull { findByName(it) }
      } ?: return null
    val bpDir = descriptor.bpDir ?: return null
    val virtualFile = findAndroidBp(bpDir) ?: return null
    return readAction {
      val psiFile = PsiManager.getInstance(project).findFile(virtualFile) ?: return@readAction null
      // Walk the parsed PSI tree to find the module definition matching any candidate name.
      // Fall back to the file PSI itself.
      val defs = PsiTreeUtil.findChildrenOfType(psiFile, BlueprintModuleDef::class.java)
      // The first definition in file order whose name matches any candidate is used. Here, file
      // order matters, not candidate order.
      val matchedDef = defs.firstOrNull { def -> def.nameValue in candidates }
      // When no definition matches, the whole file is returned, so the jump still lands in the
      // right Android.bp.
      matchedDef?.let(BlueprintDeclarations::anchorLeaf) ?: psiFile
    }
  }

  /**
   * Locates the on-disk `Android.bp` file for [bpDir], which may be relative to the Android
   * build top.
   *
   * Uses [LocalFileSystem.findFileByNioFile] to look up the cached VFS entry. On a cache miss,
   * refreshes the file system only when called off the dispatch thread and without read access;
   * otherwise returns null.
   */
  private fun findAndroidBp(bpDir: String): VirtualFile? {
    val buildTop = resolveBuildTop()
    val bpPath =
      if (buildTop != null && !Path.of(bpDir).isAbsolute) {
        // Relative bpDir entries are resolved against the Android build top.
        buildTop.resolve(bpDir).resolve("Android.bp")
      } else {
        Path.of(bpDir).resolve("Android.bp")
      }
    val lfs = LocalFileSystem.getInstance()
    val cached = lfs.findFileByNioFile(bpPath)
    if (cached != null) return cached
    // A synchronous VFS refresh must not run on the dispatch thread or under a read lock. In those
    // contexts, a cache miss returns null instead.
    if (!getApplication().isDispatchThread && !getApplication().isReadAccessAllowed) {
      return lfs.refreshAndFindFileByNioFile(bpPath)
    }
    return null
  }

  /**
   * Module names may carry a partition suffix (`.vendor`, `.product`, `.native_bridge`).
   * For lookups, try the exact name first, then fall back to the base name.
   */
  private fun candidateModuleNames(moduleName: String): List<String> {
    val suffix =
      listOf(".vendor", ".product", ".native_bridge")
        .firstOrNull { moduleName.endsWith(it) && moduleName.length > it.length }
    val base = suffix?.let { moduleName.removeSuffix(it) }
    return if (base != null) listOf(moduleName, base)
    else listOf(moduleName)
  }

  /**
   * Reads the Android build top from [AsfpProjectMetadata] first and falls back to
   * [getAndroidBuildTopPath], returning `null` if that fails.
   */
  private fun resolveBuildTop(): Path? {
    AsfpProjectMetadata.getInstance(project).androidBuildTopPath?.let { return it }
    // Any exception from the fallback lookup is swallowed and reported as no build top.
    return runCatching { getAndroidBuildTopPath(project) }.getOrNull()
  }

  /**
   * Indicates whether the `Android.bp` in [bpDir] may have changed since the last sync.
   *
   * @param bpDir The Blueprint directory to check.
   * @return `true` if no sync has happened yet, if an unsaved document is that `Android.bp`,
   *   or if the file on disk is newer than the last sync.
   */
  private fun isBpModifiedSinceSync(bpDir: String?): Boolean {
    // Without a Blueprint directory there is nothing to check.
    if (bpDir == null) {
      // A module without a directory is treated as not stale.
      return false
    }

    // If no sync has occurred yet, the indexed information cannot be trusted.
    val syncState = SoongSyncManager.getInstance(project).syncState ?: return true

    val docManager = FileDocumentManager.getInstance()
    val buildTop = resolveBuildTop()
    val fileIndex = ProjectFileIndex.getInstance(project)

    for (unsavedDoc in docManager.unsavedDocuments) {
      val unsavedFile = docManager.getFile(unsavedDoc) ?: continue
      val unsavedNio = unsavedFile.toNioPathOrNull()
      // Root against which the unsaved file's path is matched.
      val rootPath =
        when {
          // The root for matching is chosen as follows. A file under the build top matches against
          // the build top. Other project content uses its source or content root, or else the
          // build top. Files outside the project are skipped.
          buildTop != null && unsavedNio?.startsWith(buildTop) == true -> buildTop.toString()
          fileIndex.isInContent(unsavedFile) ->
            (fileIndex.getSourceRootForFile(unsavedFile) ?: fileIndex.getContentRootForFile(unsavedFile))?.path
              ?: buildTop?.toString()
          else -> null
        }
      // Any unsaved editor document that is this directory's Android.bp marks the module stale,
      // whatever the disk timestamp says.
      if (rootPath != null && isAndroidBpOf(unsavedFile.path, bpDir, rootPath)) {
        return true
      }
    }

    // Check the module's Android.bp on disk.
    if (buildTop != null) {
      val bpPath =
        if (Path.of(bpDir).isAbsolute) {
          Path.of(bpDir).resolve("Android.bp")
        } else {
          buildTop.resolve(bpDir).resolve("Android.bp")
        }

      // A file unknown to the VFS is treated as not stale. No refresh is attempted here.
      val bpVFile = LocalFileSystem.getInstance().findFileByNioFile(bpPath) ?: return false
      // If it's unsaved in the editor, it's stale relative to the last sync.
      val doc = docManager.getCachedDocument(bpVFile)
      if (doc != null && docManager.isDocumentUnsaved(doc)) {
        return true
      }
      // The comparison is strict, so a file stamped exactly at the sync time counts as up to date.
      return bpVFile.timeStamp > syncState.lastSyncTime
    }

    // Without a build top, only unsaved documents can mark a module stale.
    return false
  }
}
