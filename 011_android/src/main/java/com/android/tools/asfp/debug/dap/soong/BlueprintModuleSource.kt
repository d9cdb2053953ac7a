package com.android.tools.asfp.debug.dap.soong

import com.android.altlang.soong.BlueprintFileType
import com.android.altlang.soong.psi.BlueprintFile
import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.ext.findUpNotNull
import com.android.altlang.soong.psi.ext.nameValue
import com.android.altlang.soong.psi.index.BlueprintModuleSummary
import com.android.altlang.soong.psi.index.BlueprintModuleSummaryIndex
import com.android.altlang.soong.psi.index.BlueprintSrcsFileBasedIndexer
import com.android.altlang.soong.psi.index.IndexedBlueprintModule
import com.android.tools.asfp.project.AsfpProjectMetadata
import com.android.tools.asfp.project.getAndroidBuildTop
import com.android.tools.asfp.project.getAndroidBuildTopPath
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.application
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.invariantSeparatorsPathString

/**
 * [SoongModuleSource] backed by the Blueprint PSI indexes. Stateless aside from the project
 * reference; every lookup re-reads [BlueprintModuleSummaryIndex] so callers do not need to invalidate
 * any state when Android.bp files change.
 */
class BlueprintModuleSource(private val project: Project) : SoongModuleSource {

  override val isReady: Boolean
      get() = !DumbService.isDumb(project)

  /**
   * Looks up [moduleName] in the global summary index, falling back to parsing the named
   * `Android.bp` when [bpDir] is provided and the index has no entry.
   *
   * Builds a [SoongTargetDescriptor] when the module is found.
   */
  fun findByName(moduleName: String, bpDir: String?): SoongTargetDescriptor? {
    // During indexing the index is skipped and only the explicit Android.bp fallback is used.
    if (!DumbService.isDumb(project)) {
      val indexed = BlueprintModuleSummaryIndex.Util.getSummariesByName(project, moduleName).firstOrNull()
      if (indexed != null) return buildDescriptor(indexed)
    }
    if (bpDir != null) return findInBpDir(moduleName, bpDir)
    return null
  }

  /**
   * No bpDir, so during indexing this always returns null.
   */
  override fun findByName(moduleName: String): SoongTargetDescriptor? = findByName(moduleName, null)

  /**
   * Cheaper variant of [findByName] that only checks for the module's existence.
   */
  fun isDeclared(moduleName: String, bpDir: String?): Boolean {
    if (!DumbService.isDumb(project) && BlueprintModuleSummaryIndex.Util.getSummariesByName(project, moduleName).isNotEmpty()) return true
    return bpDir != null && findInBpDir(moduleName, bpDir) != null
  }

  /**
   * No bpDir, so during indexing this always returns false.
   */
  override fun isDeclared(moduleName: String): Boolean = isDeclared(moduleName, null)

  override fun searchByPrefix(
    prefix: String,
    categories: Set<SoongModuleCategory>,
    limit: Int,
  ): List<SoongTargetDescriptor> {
    if (DumbService.isDumb(project)) return emptyList()
    // Only the exact set {NATIVE_TEST} is narrowed by rule type; any other filter scans every
    // summary and checks the category after building the descriptor.
    val all = if (categories == setOf(SoongModuleCategory.NATIVE_TEST)) {
      BlueprintModuleSummaryIndex.Util.getSummariesByRuleTypes(
        project, withConfigModuleTypeAliases(NATIVE_TEST_RULE_TYPES))
    }
    else {
      BlueprintModuleSummaryIndex.Util.getAllSummaries(project)
    }
    // Sorting comes before distinctBy, so for a duplicated name the first entry in index order
    // wins, and take counts unique names. A negative limit makes take throw.
    return all
      .asSequence()
      .filter { it.summary.name.startsWith(prefix) }
      .sortedBy { it.summary.name }
      .mapNotNull { indexed ->
        buildDescriptor(indexed)
          ?.takeIf { categories.isEmpty() || it.category in categories }
      }
      .distinctBy { it.moduleName }
      .take(limit)
      .toList()
  }

  /**
   * Native process descriptor identification: given a process executable path and/or name, find
   * the matching native test/executable/app module.
   *
   * Lookup order: exact name match with each candidate, then installed `symlinks` of executable
   * and test modules, then `symlinks` inherited through the modules' defaults.
   */
  override fun identifyProcess(
    executablePath: String?,
    processName: String?,
  ): SoongModuleMatch? {
    if (DumbService.isDumb(project)) return null
    // The executable path wins over the process name. A value ending in '/' yields an empty name
    // and falls through to the next source; with neither usable there is no match.
    val candidates =
      (executablePath?.substringAfterLast('/')?.takeIf { it.isNotEmpty() }
       ?: processName?.substringAfterLast('/')?.takeIf { it.isNotEmpty() })
      ?: return null
    // Try both the raw name and the form with all dots removed.
    val nameCandidates = buildList {
      add(candidates)
      if (candidates.contains('.')) {
        // "foo.bar" also tries "foobar". A name of only dots strips to empty and is not added.
        val stripped = candidates.replace(".", "")
        if (stripped.isNotEmpty() && stripped != candidates) add(stripped)
      }
    }
    for (candidate in nameCandidates) {
      findByName(candidate)?.takeIf {
        it.category == SoongModuleCategory.NATIVE_EXECUTABLE ||
        it.category == SoongModuleCategory.NATIVE_TEST ||
        it.category == SoongModuleCategory.ANDROID_APP
      }?.let { return SoongModuleMatch(it, false) }
    }
    val executables =
      BlueprintModuleSummaryIndex.Util.getSummariesByRuleTypes(
        project, withConfigModuleTypeAliases(NATIVE_EXECUTABLE_RULE_TYPES + NATIVE_TEST_RULE_TYPES))
    for (candidate in nameCandidates) {
      for (indexed in executables) {
        // Only the module's own symlinks are checked here; symlinks inherited through defaults are
        // handled in the next loop.
        if (candidate in indexed.summary.symlinks) {
          val descriptor = buildDescriptor(indexed) ?: continue
          return SoongModuleMatch(descriptor, false)
        }
      }
    }
    for (indexed in executables) {
      // Modules without defaults have symlinks equal to their own summary's, which the loop above
      // already checked. Only modules with defaults can add inherited symlinks.
      if (indexed.summary.defaults.isEmpty()) continue
      val descriptor = buildDescriptor(indexed) ?: continue
      if (nameCandidates.any { it in descriptor.symlinks }) return SoongModuleMatch(descriptor, false)
    }
    return null
  }

  /**
   * Native image / library file -> owning native test / executable / app module.
   *
   * Lookup order:
   *  1. If [fileName] with `.dylib.so` / `.so` stripped, with only `.so` stripped, or as-is exactly
   *     matches an indexed module name of an allowed category, use that.
   *  2. If the file is not a shared library itself, fall back to [identifyProcess] using
   *     [devicePath] / [fileName] as the executable hint.
   */
  override fun identifyImage(
    devicePath: String,
    fileName: String,
    categories: Set<SoongModuleCategory>,
  ): SoongModuleMatch? {
    // An empty category filter can never match, so it returns null before touching the index.
    if (categories.isEmpty() || DumbService.isDumb(project)) return null
    val bareName = fileName.removeSuffix(".dylib.so").removeSuffix(".so")
    // "libfoo.dylib.so" tries "libfoo", "libfoo.dylib", "libfoo.dylib.so" in that order. The
    // linked set drops repeats, so "libbar.so" tries only "libbar" and "libbar.so".
    val nameCandidates = linkedSetOf(bareName, fileName.removeSuffix(".so"), fileName)
    for (candidate in nameCandidates) {
      // A file named ".so" produces an empty candidate.
      if (candidate.isEmpty()) continue
      val descriptor = findByName(candidate) ?: continue
      if (descriptor.category in categories) return SoongModuleMatch(descriptor, false)
    }
    // Fallback: only use process-style identification when the image is not a shared library.
    // Device paths pointing inside an archive (containing '!') are not used as executable paths.
    if (!fileName.endsWith(".so") &&
        (categories.contains(SoongModuleCategory.NATIVE_EXECUTABLE) ||
         categories.contains(SoongModuleCategory.NATIVE_TEST))) {
      // A null path makes identifyProcess fall back to fileName.
      val byProcess = identifyProcess(devicePath.takeIf { '!' !in it }, fileName)
      // identifyProcess also accepts app modules, so its result is checked again against the
      // requested categories.
      if (byProcess != null && byProcess.descriptor.category in categories) return byProcess
    }
    return null
  }

  /**
   * Cross-direction Blueprint <-> source file lookup.
   */
  override fun findTargetsForSourceFile(relFilePath: String): List<SoongTargetDescriptor> {
    if (DumbService.isDumb(project)) return emptyList()
    val buildTop = runCatching { getAndroidBuildTop(project) }.getOrNull()
    // A leading '/' is trimmed to avoid a double slash. Without a build top the path is passed on
    // unchanged.
    val absPath = if (buildTop != null) "$buildTop/${relFilePath.trimStart('/')}" else relFilePath
    return findTargetsForSourcePath(absPath)
  }

  internal fun findTargetsForSourcePath(fullPath: String): List<SoongTargetDescriptor> {
    val refs = BlueprintSrcsFileBasedIndexer.Util.getSourceFileReferences(project, fullPath)
    return buildList {
      val seen = mutableSetOf<String>()
      for (ref in refs) {
        // References outside any module definition are skipped.
        val moduleDef = ref.findUpNotNull { it as? BlueprintModuleDef } ?: continue
        val name = moduleDef.nameValue ?: continue
        // Each module name is reported once, from its first reference.
        if (!seen.add(name)) continue
        descriptorOf(moduleDef)?.let(::add)
      }
    }
  }

  /**
   * Maps a PSI [BlueprintModuleDef] already held by the caller to a [SoongTargetDescriptor] by
   * looking up the index summary.
   */
  fun descriptorOf(moduleDef: BlueprintModuleDef): SoongTargetDescriptor? = descriptorOf(moduleDef, fileSummaries = null)

  /**
   * Like the single-arg [descriptorOf] but accepts a pre-fetched list of [fileSummaries] for the
   * containing file. Callers that already have the summaries can avoid a redundant index lookup
   * per module.
   */
  fun descriptorOf(
    moduleDef: BlueprintModuleDef,
    fileSummaries: List<IndexedBlueprintModule>?,
  ): SoongTargetDescriptor? {
    val virtualFile = moduleDef.containingFile?.virtualFile
    val moduleName = moduleDef.nameValue ?: return null
    if (!DumbService.isDumb(project) && virtualFile != null) {
      val summaries = fileSummaries ?: BlueprintModuleSummaryIndex.Util.getSummariesInFile(project, virtualFile)
      // Matching on text offset as well as name picks the right definition when a file declares
      // the same name twice; the global fallback may return a module from another file.
      val indexed = summaries.firstOrNull { it.summary.name == moduleName && it.summary.textOffset == moduleDef.textOffset }
                    ?: BlueprintModuleSummaryIndex.Util.getSummariesByName(project, moduleName).firstOrNull()
      if (indexed != null) return buildDescriptor(indexed)
    }
    // The PSI fallback does not walk defaults, so any listed defaults mark the descriptor as
    // unresolved.
    val summary = BlueprintModuleSummaryIndex.extractModuleSummary(moduleDef) ?: return null
    val bpDir = virtualFile?.let(::bpDirOf)
    return buildDescriptorFromChain(summary, listOf(summary), bpDir, hasUnresolvedDefaults = summary.defaults.isNotEmpty())
  }

  fun buildDescriptor(indexed: IndexedBlueprintModule): SoongTargetDescriptor? {
    val primary = indexed.summary
    val (chain, unresolved) = collectDefaultsChain(primary)
    return buildDescriptorFromChain(primary, chain, bpDirOf(indexed.file), hasUnresolvedDefaults = unresolved)
  }

  /**
   * Merges properties across the defaults chain (primary summary + transitively-linked defaults).
   * Boolean flags are resolved with "first match wins" semantics: the primary module's explicit
   * value takes precedence, and defaults are only consulted when the primary omits the property.
   */
  private fun buildDescriptorFromChain(
    primary: BlueprintModuleSummary,
    chain: List<BlueprintModuleSummary>,
    bpDir: String?,
    hasUnresolvedDefaults: Boolean = false,
  ): SoongTargetDescriptor {
    val ruleType = resolveEffectiveRuleType(primary)
    val category = classifyRuleType(ruleType)
    val language = classifyLanguage(ruleType, category)
    // Outside `_host` rules, host support defaults to false and device support to true when no
    // summary in the chain sets them.
    val hostSupported =
      // `_host` rule variants always run on the host, so short-circuit and do not search defaults.
      if (ruleType.endsWith("_host") || "_host_" in ruleType) true
      else chain.firstNotNullOfOrNull { it.hostSupported } ?: false
    val deviceSupported =
      // `_host` rule variants are inherently host-only; their `deviceSupported` is always false.
      if (ruleType.endsWith("_host") || "_host_" in ruleType) false
      else chain.firstNotNullOfOrNull { it.deviceSupported } ?: true
    // Cascading disableability: `enabled:` disables the module on every target and `target.android.enabled:`
    // / `target.host.enabled:` each override it for the respective target. Walk the defaults
    // chain with "first match wins" and then apply that axis to the target-specific supported flag.
    val baseEnabled = chain.firstNotNullOfOrNull { it.enabled } ?: true
    // Each target flag falls back to the chain-wide `enabled`. With `enabled: false` and
    // `target.host.enabled: true`, only the host stays enabled.
    val androidEnabled = chain.firstNotNullOfOrNull { it.targetAndroidEnabled } ?: baseEnabled
    val hostEnabled = chain.firstNotNullOfOrNull { it.targetHostEnabled } ?: baseEnabled
    // The list is empty when both targets are unsupported or disabled.
    val targetMachines = buildList {
      if (deviceSupported && androidEnabled) add(NativeTestMachine.DEVICE)
      if (hostSupported && hostEnabled) add(NativeTestMachine.HOST)
    }
    return SoongTargetDescriptor(
      moduleName = primary.name,
      ruleType = ruleType,
      category = category,
      language = language,
      bpDir = bpDir,
      textOffset = primary.textOffset,
      machines = targetMachines,
      testPerSrc = chain.firstNotNullOfOrNull { it.testPerSrc } ?: false,
      isVendor = chain.any { it.vendorOrProprietary },
      isProduct = chain.any { it.productSpecific },
      sharedLibs = chain.flatMap { it.sharedLibs }.distinct(),
      symlinks = chain.flatMap { it.symlinks }.distinct(),
      compatibilitySuites = chain.flatMap { it.testSuites }.distinct(),
      testConfig = chain.firstNotNullOfOrNull { it.testConfig },
      autoTestConfig = chain.firstNotNullOfOrNull { it.autoTestConfig } ?: true,
      isUnitTest = chain.firstNotNullOfOrNull { it.unitTest } ?: false,
      hasUnresolvedDefaults = hasUnresolvedDefaults,
    )
  }

  /**
   * Walks [primary]'s `defaults` chain and returns the ordered list of summaries to merge,
   * paired with whether any transitive defaults module could not be resolved in the index.
   * Unresolved names are skipped but flip `hasUnresolvedDefaults` to `true`.
   */
  private fun collectDefaultsChain(primary: BlueprintModuleSummary): Pair<List<BlueprintModuleSummary>, Boolean> {
    val chain = mutableListOf(primary)
    // Without indexes the chain is only the primary, and it counts as unresolved exactly when the
    // primary lists any defaults.
    if (DumbService.isDumb(project)) {
      return chain to primary.defaults.isNotEmpty()
    }
    var unresolved = false
    val visited = mutableSetOf(primary.name)
    // Breadth-first walk: the chain is the primary, then its direct defaults in declared order,
    // then theirs, which is the order "first match wins" uses in buildDescriptorFromChain.
    val queue = ArrayDeque<String>(primary.defaults)
    // The size test counts the primary too, so at most MAX_DEFAULTS_DEPTH - 1 defaults modules are
    // merged; names seen before are skipped below, so a cyclic `defaults` graph still ends.
    while (queue.isNotEmpty() && visited.size < MAX_DEFAULTS_DEPTH) {
      val name = queue.removeFirst()
      if (!visited.add(name)) continue
      // When several modules share this name, only the first index hit is followed.
      val parentIndexed = BlueprintModuleSummaryIndex.Util.getSummariesByName(project, name).firstOrNull()
      if (parentIndexed == null) {
        // The defaults module is not in the index: mark the chain as incomplete.
        unresolved = true
        continue
      }
      val parent = parentIndexed.summary
      chain.add(parent)
      queue.addAll(parent.defaults)
    }
    return chain to unresolved
  }

  /**
   * Unwraps `soong_config_module_type` aliases to the underlying standard rule type.
   */
  private fun resolveEffectiveRuleType(summary: BlueprintModuleSummary): String {
    val raw = summary.ruleType
    // Standard rule types need no index lookup, and this also works while indexing is running.
    if (raw in KNOWN_STANDARD_RULE_TYPES) return raw
    if (DumbService.isDumb(project)) return raw
    // Walk the alias chain: each `soong_config_module_type` names the type it aliases via
    // the `configModuleType` property. A chain can transitively resolve through further
    // config-types; keep hopping until we reach a standard rule or lose resolution.
    var current = raw
    val visited = mutableSetOf<String>()
    // visited.add fails once a type name repeats, so an alias cycle stops here and the repeated
    // name is returned as the rule type.
    while (visited.add(current)) {
      // Only a `soong_config_module_type` entry with this name counts; an ordinary module of the
      // same name ends the walk with the current type.
      val configType = BlueprintModuleSummaryIndex.Util.getSummariesByName(project, current).firstOrNull {
        it.summary.ruleType == "soong_config_module_type"
      } ?: return current
      val aliased = configType.summary.configModuleType ?: return current
      current = aliased
      if (current in KNOWN_STANDARD_RULE_TYPES) return current
    }
    return current
  }

  /**
   * Expands a rule-type filter so that `soong_config_module_type` aliases of any matching base
   * rule are included in scans.
   */
  private fun withConfigModuleTypeAliases(ruleTypes: Set<String>): Set<String> {
    val configTypes = BlueprintModuleSummaryIndex.Util.getSummariesByRuleTypes(project, setOf("soong_config_module_type")).map {
      it.summary
    }
    val merged = ruleTypes.toMutableSet()
    // Repeats until a pass adds nothing. If A aliases cc_test and B aliases A, pass one adds A,
    // pass two adds B, pass three adds nothing. Each pass adds only names not yet merged, so the
    // loop ends.
    while (true) {
      // Walk chains iteratively so aliases of aliases are eventually included.
      val added = configTypes.filter { it.name !in merged && it.configModuleType in merged }.map { it.name }
      if (added.isEmpty()) break
      merged.addAll(added)
    }
    return merged
  }

  /**
   * Returns the directory path of [file] relative to the Android build top when available,
   * falling back to the absolute parent path when no build top is resolvable.
   */
  private fun bpDirOf(file: VirtualFile): String? {
    // A file with no parent directory has no bpDir.
    val parent = file.parent ?: return null
    val parentPath = parent.path
    val buildTop = AsfpProjectMetadata.getInstance(project).androidBuildTopPath?.toString()
                   ?: runCatching { getAndroidBuildTop(project) }.getOrNull()
    val normalizedTop = buildTop?.trimEnd('/')
    // The trailing "/" in the prefix test keeps "/src/top2" from matching a build top of
    // "/src/top". A file directly in the build top yields an empty path.
    if (normalizedTop != null && (parentPath == normalizedTop || parentPath.startsWith("$normalizedTop/"))) {
      return parentPath.removePrefix(normalizedTop).trimStart('/')
    }
    return parentPath
  }

  /**
   * Parses an explicit `Android.bp` in [bpDir] (relative to the build top if applicable) and
   * returns a full [SoongTargetDescriptor] for the module named [moduleName], or null if not
   * found.
   *
   * This path is used when the global index has no entry.
   */
  fun findInBpDir(moduleName: String, bpDir: String): SoongTargetDescriptor? {
    val buildTop = AsfpProjectMetadata.getInstance(project).androidBuildTopPath ?: runCatching { getAndroidBuildTopPath(project) }.getOrNull()
    // An absolute bpDir is used as is, even when a build top is known.
    val bpPath = if (buildTop != null && !Path.of(bpDir).isAbsolute) {
      buildTop.resolve(bpDir).resolve("Android.bp")
    }
    else {
      Path.of(bpDir).resolve("Android.bp")
    }
    val localFs = LocalFileSystem.getInstance()
    val virtualFile =
      localFs.findFileByNioFile(bpPath)
      ?: if (!application.isDispatchThread && !application.isReadAccessAllowed) {
        localFs.refreshAndFindFileByNioFile(bpPath)
      }
      else null
    return application.runReadAction<SoongTargetDescriptor?> {
      val blueprintFile = if (virtualFile != null) {
        PsiManager.getInstance(project).findFile(virtualFile) as? BlueprintFile ?: return@runReadAction null
      }
      else {
        // A file not in the VFS is parsed from its on-disk text into a standalone PSI file. A
        // missing or unreadable file gives null.
        if (!Files.isRegularFile(bpPath)) return@runReadAction null
        PsiFileFactory.getInstance(project)
          .createFileFromText(
            "Android.bp",
            BlueprintFileType.Util,
            runCatching { Files.readString(bpPath) }.getOrNull() ?: return@runReadAction null) as? BlueprintFile
        ?: return@runReadAction null
      }
      val moduleDefs = PsiTreeUtil.findChildrenOfType(blueprintFile, BlueprintModuleDef::class.java)
      val moduleDef = moduleDefs.firstOrNull { it.nameValue == moduleName } ?: return@runReadAction null
      // Attempt an index hit first so the descriptor reflects the full cross-Android.bp
      // defaults chain, not just the file currently being inspected.
      if (virtualFile != null && !DumbService.isDumb(project)) {
        // Matches by name only within this file, so the first same-named entry is used.
        val indexed = BlueprintModuleSummaryIndex.Util.getSummariesInFile(project, virtualFile).firstOrNull { it.summary.name == moduleName }
        if (indexed != null) return@runReadAction buildDescriptor(indexed)
      }
      val primary = BlueprintModuleSummaryIndex.extractModuleSummary(moduleDef) ?: return@runReadAction null
      // Walk the defaults chain against the global index when it is available, falling back to
      // the modules declared in this file.
      val localByName = moduleDefs.mapNotNull { BlueprintModuleSummaryIndex.extractModuleSummary(it) }.associateBy { it.name }
      val chain = mutableListOf(primary)
      var unresolved = false
      val visited = mutableSetOf(primary.name)
      val queue = ArrayDeque<String>(primary.defaults)
      while (queue.isNotEmpty() && visited.size < MAX_DEFAULTS_DEPTH) {
        val name = queue.removeFirst()
        if (!visited.add(name)) continue
        // The global index is tried first so defaults declared in other Android.bp files resolve;
        // this file's own modules are the fallback.
        val parent = if (!DumbService.isDumb(project)) {
          BlueprintModuleSummaryIndex.Util.getSummariesByName(project, name).firstOrNull()?.summary ?: localByName[name]
        }
        else {
          localByName[name]
        }
        if (parent == null) {
          unresolved = true
          continue
        }
        chain.add(parent)
        queue.addAll(parent.defaults)
      }
      // Path.startsWith compares whole path components. A path outside the build top keeps the
      // caller's bpDir.
      val effectiveBpDir = if (virtualFile != null) bpDirOf(virtualFile)
      else if (buildTop != null && bpPath.startsWith(buildTop)) buildTop.relativize(bpPath.parent).invariantSeparatorsPathString
      else bpDir
      buildDescriptorFromChain(primary, chain, effectiveBpDir, hasUnresolvedDefaults = unresolved)
    }
  }

  companion object {
    /**
     * Rule types recognised as native tests.
     */
    val NATIVE_TEST_RULE_TYPES: Set<String> = setOf("cc_test",
                                                    "cc_test_host",
                                                    "rust_test",
                                                    "rust_test_host",
                                                    "rust_benchmark",
                                                    "rust_benchmark_host",
                                                    // ART's test harness wrapper around cc_test.
                                                    "art_cc_test")

    /**
     * Rule types that compile to a native executable (including benchmarks and fuzzers).
     */
    val NATIVE_EXECUTABLE_RULE_TYPES: Set<String> = setOf("cc_binary",
                                                          "cc_binary_host",
                                                          "rust_binary",
                                                          "rust_binary_host",
                                                          // ART's benchmark/executable wrappers.
                                                          "art_cc_binary",
                                                          "cc_benchmark",
                                                          "cc_benchmark_host",
                                                          "cc_fuzz",
                                                          "rust_fuzz",
                                                          // Alternate clang / toolchain host binary rule types.
                                                          "clang_binary_host",
                                                          // LLVM toolchain wrappers.
                                                          "llvm_tblgen")

    /**
     * Rule types that compile to a native shared/static library.
     */
    val NATIVE_LIBRARY_RULE_TYPES: Set<String> = setOf("cc_library",
                                                       "cc_library_shared",
                                                       "cc_library_static",
                                                       "cc_library_host_shared",
                                                       "cc_library_host_static",
                                                       "cc_test_library",
                                                       "rust_library",
                                                       "rust_library_dylib",
                                                       "rust_library_rlib",
                                                       "rust_library_host",
                                                       "rust_library_host_dylib",
                                                       "rust_library_host_rlib",
                                                       "rust_ffi",
                                                       "rust_ffi_shared",
                                                       "rust_ffi_static",
                                                       // ART/runtime wrappers around cc_library.
                                                       "art_cc_library",
                                                       "art_cc_library_static",
                                                       "ndk_library")

    /**
     * Rule types that produce Java, Robolectric, Python or shell tests.
     */
    val JAVA_TEST_RULE_TYPES: Set<String> = setOf("java_test",
                                                  "java_test_host",
                                                  "java_test_import",
                                                  "android_robolectric_test",
                                                  "python_test",
                                                  "python_test_host",
                                                  "sh_test",
                                                  "sh_test_host")

    /**
     * Rule types that produce an Android APK / app target.
     */
    val ANDROID_APP_RULE_TYPES: Set<String> = setOf("android_app", "android_test", "android_test_helper_app")

    // Standard rule-types that short-circuit `soong_config_module_type` alias resolution. Kept
    // as a single union so `resolveEffectiveRuleType` can decide "stop walking" without
    // enumerating every namespace.
    private val KNOWN_STANDARD_RULE_TYPES: Set<String> =
      NATIVE_TEST_RULE_TYPES + NATIVE_EXECUTABLE_RULE_TYPES + NATIVE_LIBRARY_RULE_TYPES + ANDROID_APP_RULE_TYPES + JAVA_TEST_RULE_TYPES

    /** Upper bound on the number of modules visited while walking a defaults chain. */
    private const val MAX_DEFAULTS_DEPTH = 48

    /**
     * Maps a known Soong rule-type name to its [SoongModuleCategory]. `soong_config_module_type`
     * aliases must be pre-resolved via [resolveEffectiveRuleType] before calling this helper.
     */
    fun classifyRuleType(ruleType: String): SoongModuleCategory = when (ruleType) {
      in NATIVE_TEST_RULE_TYPES -> SoongModuleCategory.NATIVE_TEST
      in NATIVE_EXECUTABLE_RULE_TYPES -> SoongModuleCategory.NATIVE_EXECUTABLE
      in NATIVE_LIBRARY_RULE_TYPES -> SoongModuleCategory.NATIVE_LIBRARY
      in ANDROID_APP_RULE_TYPES -> SoongModuleCategory.ANDROID_APP
      in JAVA_TEST_RULE_TYPES -> SoongModuleCategory.JAVA_TEST
      else -> SoongModuleCategory.OTHER
    }

    /**
     * Infers the [NativeTestLanguage] for native-category modules. Language stays tied to the
     * rule-type prefix (`rust_*` -> [NativeTestLanguage.RUST], everything else ->
     * [NativeTestLanguage.CPP]). Returns null for non-native rule types.
     */
    fun classifyLanguage(ruleType: String, category: SoongModuleCategory): NativeTestLanguage? = when (category) {
      // For example "rust_ffi" gives RUST and "art_cc_test" gives CPP. Config aliases must be
      // resolved first, or they classify as OTHER.
      SoongModuleCategory.NATIVE_TEST, SoongModuleCategory.NATIVE_EXECUTABLE, SoongModuleCategory.NATIVE_LIBRARY -> {
        if (ruleType.startsWith("rust_")) NativeTestLanguage.RUST else NativeTestLanguage.CPP
      }
      else -> null
    }
  }
}
