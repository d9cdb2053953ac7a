/*
 * Maps Soong modules of an Android platform tree onto the DAP target model. It finds modules by
 * name prefix and looks them up by id, and it offers per-module axes and gutter anchors in `.bp`
 * files. It identifies running processes or loaded images as modules, and it resolves a selection
 * into launch or attach settings for the LLDB adapter. Module data comes from SoongModuleResolver
 * inside read actions, while SoongSyncManager's sync state decides whether product output paths,
 * symbol roots and the fallback attach target exist. Resolution branches into run-only, native
 * test launch, native binary launch and device attach paths, which report missing builds as
 * DapDiagnostic entries instead of failing.
 */
package com.android.tools.asfp.debug.dap

import com.android.altlang.dap.adapterkit.image.NativeImages
import com.android.altlang.dap.core.adapter.DapDiagnostic
import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.adapter.DapProcessRef
import com.android.altlang.dap.core.session.DapRequestKind
import com.android.altlang.dap.core.symbols.DapImageRef
import com.android.altlang.dap.targets.DapArtifact
import com.android.altlang.dap.targets.DapAxisValue
import com.android.altlang.dap.targets.DapIdentifyQuery
import com.android.altlang.dap.targets.DapPlainTarget
import com.android.altlang.dap.targets.DapResolvedTarget
import com.android.altlang.dap.targets.DapTarget
import com.android.altlang.dap.targets.DapTargetAnchor
import com.android.altlang.dap.targets.DapTargetAxis
import com.android.altlang.dap.targets.DapTargetId
import com.android.altlang.dap.targets.DapTargetKind
import com.android.altlang.dap.targets.DapTargetMatch
import com.android.altlang.dap.targets.DapTargetNotFoundException
import com.android.altlang.dap.targets.DapTargetQuery
import com.android.altlang.dap.targets.DapTargetSelection
import com.android.altlang.dap.targets.DapTargetsProvider
import com.android.altlang.lldb.LldbDapConfigAdapter
import com.android.altlang.lldb.LldbDefaultsConfigFactory
import com.android.altlang.lldb.LldbRuntimeContext
import com.android.altlang.lldb.toDapArch
import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.index.BlueprintModuleSummaryIndex
import com.android.sdklib.devices.Abi
import com.android.tools.asfp.debug.AsfpApplicationProjectContext
import com.android.tools.asfp.debug.RustVisualizerPathResolver
import com.android.tools.asfp.debug.dap.soong.AppNativeCode
import com.android.tools.asfp.debug.dap.soong.AppPackageIndex
import com.android.tools.asfp.debug.dap.soong.BlueprintDeclarations
import com.android.tools.asfp.debug.dap.soong.BlueprintModuleSource
import com.android.tools.asfp.debug.dap.soong.InstalledTestBinary
import com.android.tools.asfp.debug.dap.soong.ModuleInfoModuleSource
import com.android.tools.asfp.debug.dap.soong.NativeTestDeviceArch
import com.android.tools.asfp.debug.dap.soong.NativeTestMachine
import com.android.tools.asfp.debug.dap.soong.ProductInstalledFiles
import com.android.tools.asfp.debug.dap.soong.SoongModuleCategory
import com.android.tools.asfp.debug.dap.soong.SoongModuleMatch
import com.android.tools.asfp.debug.dap.soong.SoongModuleResolver
import com.android.tools.asfp.debug.dap.soong.SoongTargetDescriptor
import com.android.tools.asfp.project.getAndroidBuildTop
import com.android.tools.asfp.run.contexts.AndroidBpContext
import com.android.tools.asfp.run.manifest.ManifestPackage
import com.android.tools.asfp.run.nativebinary.NativeBinaryArtifacts
import com.android.tools.asfp.run.nativebinary.NativeBinaryModule
import com.android.tools.asfp.run.nativebinary.toNativeBinaryModule
import com.android.tools.asfp.run.nativetest.NativeTestArtifacts
import com.android.tools.asfp.run.nativetest.NativeTestFilter
import com.android.tools.asfp.run.nativetest.NativeTestModule
import com.android.tools.asfp.run.nativetest.toNativeTestModule
import com.android.tools.asfp.sync.SoongSyncManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlinx.coroutines.flow.Flow

/**
 * Keeps no state besides the project; each call fetches the resolver, sync manager and indexes
 * afresh, so results follow the latest sync.
 */
class AsfpDapTargetsProvider(
  private val project: Project,
) : DapTargetsProvider {

  /**
   * Every DapTargetId built here carries this provider id, and lookup, declaration and resolve
   * reject ids that carry another one.
   */
  override val id: String = ID
  /**
   * Every successful Soong sync emits a Unit here, marking that the module set behind these
   * targets may have changed.
   */
  override val changes: Flow<Unit> get() = SoongSyncManager.getInstance(project).syncSuccesses

  override suspend fun find(query: DapTargetQuery): List<DapTarget> {
    // A null text is treated like an empty one, and surrounding whitespace never takes part in
    // matching.
    val text = query.text?.trim() ?: ""
    // Null kinds become the empty set, which categoriesForKinds expands to tests, executables and
    // apps.
    val kinds = query.kinds ?: emptySet()
    // A query for tests only lists native tests by prefix, also for an empty text.
    if (kinds == setOf(DapTargetKind.TEST)) {
      return findNativeTests(text, query.limit)
    }
    // Outside the tests-only case, an empty text lists nothing rather than every module.
    if (text.isEmpty()) return emptyList()

    val resolver = SoongModuleResolver.getInstance(project)
    // For example, kinds {LIBRARY} gives {NATIVE_LIBRARY}; a kind outside TEST, EXECUTABLE, APP
    // and LIBRARY adds no category.
    val categories = categoriesForKinds(kinds)
    // Kinds were given, but none of them maps to a Soong category.
    if (kinds.isNotEmpty() && categories.isEmpty()) {
      return emptyList()
    }

    // The search and the conversion run in one read action, and each descriptor stays paired with
    // its target so withAppLanguages can check its category; descriptors that map to no target are
    // dropped, which can leave fewer than the limit.
    val matches: List<Pair<SoongTargetDescriptor, DapTarget>> = readAction {
      resolver.searchByPrefix(text, categories, query.limit).mapNotNull { descriptor ->
        descriptorToTarget(descriptor)?.let { descriptor to it }
      }
    }
    // Runs outside the read action above because withAppLanguages opens its own read action and
    // also reads module-info.
    val result = withAppLanguages(matches)
    // Not synced: only the matches are offered.
    if (SoongSyncManager.getInstance(project).syncState == null) return result
    // Already an exact match: don't append a duplicate of it.
    if (result.any { it.id.key == text }) return result
    // The attach target is an app, so it is only offered when apps are asked for.
    if (kinds.isNotEmpty() && DapTargetKind.APP !in kinds) return result
    // The attach target takes the last slot. With limit 5 and five matches, four are kept and the
    // attach target is fifth. With limit 1, only the attach target is returned. With limit 0,
    // take(0) removes everything, attach target included.
    return (result.take((query.limit - 1).coerceAtLeast(0)) + attachTarget(DapTargetId(ID, text)))
      .take(query.limit)
  }

  /** Native test modules whose name starts with [prefix], at most [limit] of them. */
  private suspend fun findNativeTests(prefix: String, limit: Int): List<DapTarget> =
    readAction {
      // Any descriptor that toNativeTestModule rejects is dropped after the search has applied the
      // limit, so the list can be shorter than limit.
      SoongModuleResolver.getInstance(project)
        .searchByPrefix(prefix, setOf(SoongModuleCategory.NATIVE_TEST), limit)
        .mapNotNull { it.toNativeTestModule()?.let { module -> nativeTestTarget(module, it.bpDir) } }
    }

  override suspend fun lookup(id: DapTargetId): DapTarget? {
    if (id.providerId != ID) return null
    // The key is looked up as an exact module name, not as a prefix.
    val descriptor = readAction { SoongModuleResolver.getInstance(project).findByName(id.key) }
    // A descriptor whose category yields no target (a Java or other module that is not run-only)
    // is treated like an unknown name.
    val target = descriptor?.let { descriptorToTarget(it) }
    if (descriptor == null || target == null) {
      // Once synced, an unknown name is still offered as an attach target, as in `find`.
      if (SoongSyncManager.getInstance(project).syncState == null) {
        return null
      }
      return attachTarget(id)
    }
    // One pair goes in, so exactly one target comes out; this gives an app found by lookup the
    // same languages as one found by find.
    return withAppLanguages(listOf(descriptor to target)).single()
  }

  /** Tests get a machine and a filter axis, executables a machine axis; other kinds have none. */
  override suspend fun axes(
    target: DapTarget,
    partial: Map<String, String>,
  ): List<DapTargetAxis> = when (target.kind) {
    DapTargetKind.TEST -> {
      // A module that can no longer be found, for instance after a resync, gets no axes instead of
      // an error.
      val module = readAction { NativeTestModule.find(project, target.id.key) } ?: return emptyList()
      listOf(
        DapTargetAxis(
          id = AXIS_MACHINE,
          displayName = "Run on",
          values = NativeTestMachine.entries.map {
            // Every NativeTestMachine entry is listed, supported or not, with module.supports(it)
            // passed as the value's third field.
            DapAxisValue(it.id, it.displayName, module.supports(it))
          },
          defaultValueId = module.defaultMachine.id,
        ),
        // No fixed values: the filter is free text.
        DapTargetAxis(id = AXIS_FILTER, displayName = "Test filter", values = null, defaultValueId = null),
      )
    }
    DapTargetKind.EXECUTABLE -> {
      // Executables are found by NativeBinaryModule and get only the machine axis, because their
      // launch reads no test filter.
      val binary = readAction { NativeBinaryModule.find(project, target.id.key) } ?: return emptyList()
      listOf(
        DapTargetAxis(
          id = AXIS_MACHINE,
          displayName = "Run on",
          values = NativeTestMachine.entries.map {
            DapAxisValue(it.id, it.displayName, binary.supports(it))
          },
          defaultValueId = binary.defaultMachine.id,
        ),
      )
    }
    else -> emptyList()
  }

  /** Anchors at the name of each module in a `.bp` file that can be run or debugged. */
  override fun anchorsIn(file: PsiFile): List<DapTargetAnchor> {
    // Only files whose name ends in `.bp` are scanned; any other file gets no anchors.
    if (!file.name.endsWith(".bp")) return emptyList()
    // blueprintSource turns a module definition into a descriptor, using the file's index
    // summaries when they are available.
    val blueprint = SoongModuleResolver.getInstance(project).blueprintSource
    // The summary index cannot be read in dumb mode.
    val fileSummaries = file.virtualFile
      ?.takeIf { !DumbService.isDumb(project) }
      ?.let { BlueprintModuleSummaryIndex.Util.getSummariesInFile(project, it) }

    // Visits every BlueprintModuleDef in the file, including nested ones, and keeps only those
    // that produce an anchor.
    return PsiTreeUtil.findChildrenOfType(file, BlueprintModuleDef::class.java).mapNotNull { module ->
      val isGutterRunnable = AndroidBpContext.isTest(module) ||
        AndroidBpContext.isDeployable(module) ||
        AndroidBpContext.isNativeBinary(module)
      // A module with no descriptor gets no anchor, even when the checks above mark it as
      // runnable.
      val descriptor = blueprint.descriptorOf(module, fileSummaries) ?: return@mapNotNull null
      val testModule = descriptor.toNativeTestModule()
      val binaryModule = descriptor.toNativeBinaryModule()

      // Order matters here. Native tests and binaries get an anchor with their default machine as
      // a host attribute even if isGutterRunnable is false. Other modules get one only when
      // runnable, falling back to a run-only target when descriptorToTarget gives none.
      when {
        testModule != null -> DapTargetAnchor(
          element = BlueprintDeclarations.anchorLeaf(module),
          target = nativeTestTarget(testModule, descriptor.bpDir),
          hostAttributes = mapOf(AXIS_MACHINE to testModule.defaultMachine.id),
        )
        binaryModule != null -> DapTargetAnchor(
          element = BlueprintDeclarations.anchorLeaf(module),
          target = descriptorToTarget(descriptor) ?: runOnlyTarget(descriptor),
          hostAttributes = mapOf(AXIS_MACHINE to binaryModule.defaultMachine.id),
        )
        isGutterRunnable -> DapTargetAnchor(
          element = BlueprintDeclarations.anchorLeaf(module),
          target = descriptorToTarget(descriptor) ?: runOnlyTarget(descriptor),
        )
        else -> null
      }
    }
  }

  /**
   * An image, when present, decides the answer alone. Otherwise a process is needed, and a query
   * with neither returns null.
   */
  override suspend fun identify(query: DapIdentifyQuery): DapTargetMatch? {
    query.image?.let { return identifyImage(it, query.kinds) }
    val process = query.process ?: return null

    // A process this IDE launched is the module it was launched for.
    launchedModule(process, query.launchContext)?.let { return it }

    return identifyProcess(process, query.kinds)
  }

  /** The module of an [AsfpApplicationProjectContext] launch in this project, when the
   *  process runs the launched package; `null` otherwise. */
  private fun launchedModule(process: DapProcessRef, launchContext: Any?): DapTargetMatch? {
    // Only launches described by an AsfpApplicationProjectContext with a module name, made in this
    // same project, can match.
    val context = launchContext as? AsfpApplicationProjectContext ?: return null
    val module = context.moduleName ?: return null
    if (context.project != project) return null
    // Only Pid references carry an executable path, so other process references never match here.
    val pid = process as? DapProcessRef.Pid ?: return null
    val executablePath = pid.executablePath ?: return null
    // Text after ':' is a process suffix, so "com.example.app:service" and "com.example.app" both
    // compare as "com.example.app".
    val launchedName = context.applicationId.substringBefore(':')
    if (executablePath.substringBefore(':') != launchedName) return null
    return DapTargetMatch(DapTargetSelection(DapTargetId(ID, module)), DapTargetMatch.Confidence.EXACT)
  }

  private suspend fun identifyImage(image: DapImageRef, kinds: Set<DapTargetKind>?): DapTargetMatch? {
    // With no kinds, every native category is searched. With kinds {APP}, the intersection below
    // is empty and no image is identified.
    val requestedCategories = if (kinds != null) categoriesForKinds(kinds) else NATIVE_IMAGE_CATEGORIES
    val nativeCategories = requestedCategories intersect NATIVE_IMAGE_CATEGORIES
    if (nativeCategories.isEmpty()) return null
    val match = readAction {
      SoongModuleResolver.getInstance(project).identifyImage(image.path, image.fileName, nativeCategories)
    } ?: return null
    // A match on the exact device path is EXACT; any weaker match, such as one by file name, is
    // LIKELY.
    return DapTargetMatch(
      selection = DapTargetSelection(targetId = DapTargetId(ID, match.descriptor.moduleName)),
      confidence = if (match.matchedByExactDevicePath) DapTargetMatch.Confidence.EXACT
      else DapTargetMatch.Confidence.LIKELY,
    )
  }

  /** Identifies a process by its APK, its package and then its executable; with no match,
   *  names it after the process with `POSSIBLE` confidence. */
  private suspend fun identifyProcess(
    process: DapProcessRef,
    kinds: Set<DapTargetKind>?,
  ): DapTargetMatch? {
    // Only Pid references can be identified; any other process reference returns null without a
    // fallback name.
    val pid = process as? DapProcessRef.Pid ?: return null
    // An empty executable name becomes null, so the fallback naming at the end skips it.
    val processName = pid.toProcessInfo().executableName.ifEmpty { null }
    val resolver = SoongModuleResolver.getInstance(project)

    // An APK other than the installed `base.apk` names its module by its file name.
    val injected = readAction {
      // For "/data/local/tmp/Foo.apk", the path is passed as the image path and "Foo" as the file
      // name hint, restricted to app modules. An APK named `base.apk` is skipped because its name
      // tells nothing about the module.
      val apk = pid.applicationPath?.takeIf { it.substringAfterLast('/') != INSTALLED_APK_NAME }
      apk?.let {
        resolver.identifyImage(it, it.substringAfterLast('/').removeSuffix(APK_SUFFIX), APPLICATION_CATEGORIES)
      }
    }
    if (injected != null) return moduleMatch(injected)

    // A bare package name (no path) is looked up among the apps.
    if (kinds == null || DapTargetKind.APP in kinds) {
      // An executable path with no '/' is taken as a package name. A package hit returns at once,
      // and a miss falls through to the executable lookup.
      pid.executablePath?.takeIf { it.isNotEmpty() && '/' !in it }?.let { packageMatch(it) }?.let { return it }
    }

    // The resolver tries the executable path and process name against native modules, which covers
    // processes that are not apps.
    val match = readAction {
      resolver.identifyProcess(pid.executablePath, processName)
    }
    if (match != null) return moduleMatch(match)

    // With nothing matched, the process name is used, then a non-empty executable path, then a
    // name such as "pid-1234", all with POSSIBLE confidence.
    val name = processName ?: pid.executablePath?.takeIf { it.isNotEmpty() } ?: "pid-${pid.pid}"
    return DapTargetMatch(
      selection = DapTargetSelection(targetId = DapTargetId(ID, name)),
      confidence = DapTargetMatch.Confidence.POSSIBLE,
    )
  }

  /**
   * Uses the same confidence rule as identifyImage: EXACT only for a match on the exact device
   * path.
   */
  private fun moduleMatch(match: SoongModuleMatch): DapTargetMatch = DapTargetMatch(
    selection = DapTargetSelection(targetId = DapTargetId(ID, match.descriptor.moduleName)),
    confidence = if (match.matchedByExactDevicePath) DapTargetMatch.Confidence.EXACT
    else DapTargetMatch.Confidence.LIKELY,
  )

  /** The app module for a process's package name. One candidate left after narrowing by
   *  declared installs, shipped APKs and built APKs is `LIKELY`; otherwise the first
   *  remaining one is picked as `POSSIBLE`. */
  private fun packageMatch(processName: String): DapTargetMatch? {
    // No app builds this package, so identifyProcess goes on to the executable lookup.
    val built = AppPackageIndex.getInstance(project).modulesFor(processName)
    if (built.isEmpty()) return null
    val moduleInfo = SoongModuleResolver.getInstance(project).moduleInfoSource
    // Without a sync there is no product output, and only the declared-install filter can narrow
    // the candidates.
    val productOut = SoongSyncManager.getInstance(project).syncState?.androidProductOut
    // Modules that declare an install on the device.
    val declared = if (built.size == 1) built else built.filter { moduleInfo.installedDevicePaths(it).isNotEmpty() }
    // The product's installed file list is loaded only when more than one declared module remains
    // and a product output exists.
    val imageFiles = if (declared.size > 1 && productOut != null) ProductInstalledFiles.of(productOut) else null
    // Modules whose APK the product installs.
    val shipped = imageFiles?.let { files ->
      declared.filter { module -> apksOf(module, moduleInfo).any(files::contains) }
    }.orEmpty()
    // Modules whose APK exists in the product output.
    val built_ = if (declared.size > 1 && productOut != null) {
      declared.filter { module ->
        apksOf(module, moduleInfo).any { path -> productOut.resolve(path.removePrefix("/")).isRegularFile() }
      }
    } else declared
    // A unique shipped module wins, then a unique built one, else all declared ones. Example:
    // built {A, B}, both declared, only A shipped: A is chosen as LIKELY.
    val installed = if (shipped.size == 1) shipped else if (built_.size == 1) built_ else declared
    val (module, confidence) = if (installed.size == 1) {
      installed.single() to DapTargetMatch.Confidence.LIKELY
    } else {
      // built is non-empty by the check above, so this chain of fallbacks always leaves first() an
      // element.
      val pick = shipped.ifEmpty { built_ }.ifEmpty { declared }.ifEmpty { built }.first()
      if (LOG.isDebugEnabled) {
        LOG.debug(
          "Process $processName matches apps $built, of which this build declares $declared, " +
            "ships $shipped and built $built_; picking $pick",
        )
      }
      pick to DapTargetMatch.Confidence.POSSIBLE
    }
    return DapTargetMatch(
      selection = DapTargetSelection(targetId = DapTargetId(ID, module)),
      confidence = confidence,
    )
  }

  /** The `.apk` files among the device paths a module installs. */
  private fun apksOf(module: String, moduleInfo: ModuleInfoModuleSource): List<String> =
    moduleInfo.installedDevicePaths(module).filter { it.endsWith(APK_SUFFIX) }

  /**
   * Ids from other providers get null. The key is passed on as the module name, so an attach
   * target named after an unknown process finds nothing.
   */
  override suspend fun declaration(id: DapTargetId): PsiElement? {
    if (id.providerId != ID) return null
    return SoongModuleResolver.getInstance(project).declarationElement(id.key)
  }

  override suspend fun resolve(
    selection: DapTargetSelection,
    purpose: DapRequestKind,
  ): DapResolvedTarget {
    // Selections from another provider are a caller error here, unlike lookup, which returns null
    // for them.
    if (selection.targetId.providerId != ID) {
      throw DapTargetNotFoundException(selection.targetId)
    }
    val descriptor = readAction {
      SoongModuleResolver.getInstance(project).findByName(selection.targetId.key)
    }
    // Run-only modules never reach the launch or attach branches, whatever the purpose.
    if (descriptor != null && descriptor.isRunOnly) {
      return resolveRunOnly(selection, descriptor)
    }
    // Only a LAUNCH of a native test or binary launches; apps, libraries, unknown names and every
    // non-launch purpose fall through to device attach.
    if (purpose == DapRequestKind.LAUNCH) {
      val nativeTest = descriptor?.let { it.toNativeTestModule() }
      if (nativeTest != null) return resolveNativeTestLaunch(selection, nativeTest)
      val binary = descriptor?.let { it.toNativeBinaryModule() }
      if (binary != null) return resolveNativeBinaryLaunch(selection, binary)
    }

    // Everything else attaches to a device process.
    val syncState = SoongSyncManager.getInstance(project).syncState
    // A failure to find the build top is swallowed and gives null, which drops the source map and
    // the Rust visualizer paths.
    val androidBuildTop = runCatching { getAndroidBuildTop(project) }.getOrNull()

    // The device symbols root exists only after a sync; without it, attach has no search paths.
    val deviceSymbolsRoot = syncState?.let { NativeTestArtifacts(it.androidProductOut).deviceSymbolsRoot }
    val debugFileSearchPaths: List<Path> = listOfNotNull(deviceSymbolsRoot)
    val abi = selection.axisValues["abi"]
    val abiEnum = abi?.let(Abi::getEnum)
    val arch = NativeTestDeviceArch.fromAbi(abi)
    // Without a known arch, the ABI string decides; no ABI at all means 64-bit.
    val prefer64 = arch?.let { it.nativeTestDir != "nativetest" } ?: abi?.contains("64") ?: true
    val execSearchPaths = deviceSymbolsRoot
      ?.let { SymbolsExecSearchPaths.of(it, prefer64) } ?: emptyList()

    // A missing or non-numeric apiLevel value becomes null.
    val apiLevel = selection.axisValues["apiLevel"]?.toIntOrNull()
    val sourceMap = sourceMap(androidBuildTop)
    val rustVisualizerPaths = androidBuildTop?.let(RustVisualizerPathResolver::getRustVisualizerPaths)
      ?: emptyList()
    val attach = LldbDapConfigAdapter.createDeviceAttachDapArgs(
      project,
      abiEnum,
      apiLevel,
      true,
      debugFileSearchPaths,
      execSearchPaths,
      emptyMap(),
      deviceSymbolsRoot,
      sourceMap,
      emptyList(),
      rustVisualizerPaths,
      false,
    )

    // A missing ABI, or one that Abi.getEnum does not know, reports the platform as "arm64".
    val hostArch = abiEnum?.toDapArch() ?: "arm64"
    val platform = devicePlatform(selection, hostArch)

    return DapResolvedTarget(
      selection = selection,
      platform = platform,
      compatibleProfileIds = setOf("cpp", "rust"),
      preferredAdapterId = PREFERRED_ADAPTER_ID,
      diagnostics = listOfNotNull(
        deviceSymbolsRoot?.takeIf { execSearchPaths.isEmpty() }?.let(::buildIdIndexMissing),
      ),
      adapterLaunchArgs = mapOf("lldb-dap" to attach),
    )
  }

  /** A warning when the symbols root has no `.build-id` directory; `null` when it has one. */
  private fun buildIdIndexMissing(deviceSymbolsRoot: Path): DapDiagnostic? {
    // Checks only that the directory exists, not that it holds any entries.
    if (deviceSymbolsRoot.resolve(BUILD_ID_DIR).isDirectory()) return null
    return DapDiagnostic(
      severity = DapDiagnostic.Severity.WARNING,
      code = "build-id-index-missing",
      message = "No $BUILD_ID_DIR directory in $deviceSymbolsRoot, so binaries in APEXes " +
        "and others without a local path get no symbols.",
      suggestion = "Build the lunch target, then attach again.",
    )
  }

  private fun resolveNativeTestLaunch(
    selection: DapTargetSelection,
    module: NativeTestModule,
  ): DapResolvedTarget {
    // A missing or unknown machine id falls back to the module's default machine.
    val machine = NativeTestMachine.fromId(selection.axisValues[AXIS_MACHINE]) ?: module.defaultMachine
    val filter = NativeTestFilter.fromAxisValue(selection.axisValues[AXIS_FILTER])
    val syncState = SoongSyncManager.getInstance(project).syncState
    val androidBuildTop = runCatching { getAndroidBuildTop(project) }.getOrNull()
    val rustVisualizers = androidBuildTop
      ?.let(RustVisualizerPathResolver::getRustVisualizerPaths)
      ?: emptyList()

    val diagnostics = mutableListOf<DapDiagnostic>()
    // An unsupported machine is reported but does not stop resolution; the launch settings are
    // still built for it.
    if (!module.supports(machine)) {
      diagnostics += DapDiagnostic(
        severity = DapDiagnostic.Severity.ERROR,
        code = "machine-unsupported",
        message = "'${module.name}' (${module.ruleType}) does not run on ${machine.displayName}.",
      )
    }
    // test_per_src builds one binary per source, so there is no single binary to debug.
    if (module.testPerSrc) {
      diagnostics += DapDiagnostic(
        severity = DapDiagnostic.Severity.ERROR,
        code = "test-per-src",
        message = "'${module.name}' sets test_per_src, which builds one binary per " +
          "source; debugging it directly is not supported.",
      )
    }
    if (syncState == null) {
      diagnostics += DapDiagnostic(
        severity = DapDiagnostic.Severity.ERROR,
        code = "not-synced",
        message = "The project is not synced.",
        suggestion = "Sync the project and try again.",
      )
    }

    val artifacts = syncState?.let { NativeTestArtifacts(it.androidProductOut) }
    val moduleInfo = SoongModuleResolver.getInstance(project).moduleInfoSource
    // Only a ready module-info that lacks the module counts as not built. An unsynced project or a
    // module-info still loading passes this check.
    val builtForProduct = artifacts == null || !moduleInfo.isReady || moduleInfo.isDeclared(module.name)
    // A module the product does not build has no binary to look for.
    val binaryArtifacts = if (artifacts == null || !builtForProduct) {
      if (!builtForProduct) diagnostics += notBuiltForProduct(module)
      null
    } else {
      artifacts
    }
    // Debug defaults come before the filter's arguments, so both depend on the module's language
    // and the filter adds to the defaults.
    val programArgs = NativeTestFilter.debugDefaultArgs(module.language, machine) + filter.programArgs(module.language)
    val runtime = LldbRuntimeContext(project, null, null)

    return when (machine) {
      NativeTestMachine.HOST -> {
        // Stays null when there are no artifacts or module-info records no host binary, and then
        // no program or cwd is passed.
        var binary: Path? = null
        if (binaryArtifacts != null) {
          val inPayload = moduleInfo.installedHostTestBinary(module.name)
          if (inPayload == null) {
            diagnostics += notBuilt(module, NativeTestMachine.HOST.displayName)
          } else {
            binary = binaryArtifacts.hostBinary(inPayload)
            // A recorded path that is not on disk is reported but still used, so the launch names
            // the expected binary.
            if (!binary.isRegularFile()) diagnostics += missingBinary(module, binary)
          }
        }

        val config = LldbDefaultsConfigFactory.createHostLaunchDefaults(
          sourceMap = sourceMap(androidBuildTop),
          rustVisualizerPaths = rustVisualizers,
        )
        DapResolvedTarget(
          selection = selection,
          platform = DapExecutionPlatform.localHost(),
          compatibleProfileIds = setOf(module.language.profileId),
          preferredAdapterId = PREFERRED_ADAPTER_ID,
          adapterArtifact = binary?.let { DapArtifact(localPath = it) },
          diagnostics = diagnostics,
          launchArgs = buildMap {
            if (binary != null) {
              put("program", binary.toString())
              // The working directory is the binary's own directory.
              put("cwd", binary.parent.toString())
            }
            if (programArgs.isNotEmpty()) put("args", programArgs)
          },
          adapterLaunchArgs = mapOf(
            "lldb-dap" to LldbDapConfigAdapter.toDapLaunchArgs(config, runtime, false),
          ),
        )
      }
      NativeTestMachine.DEVICE -> {
        // The ABI axis when the selection names one, else the device's ABIs.
        val abi = selection.axisValues["abi"]?.trim()
        // An ABI axis value replaces the device's ABI list with that single entry.
        val abis = abi?.let { listOf(it) } ?: deviceAbis(selection)
        val chosen = if (binaryArtifacts != null) {
          // Skipped when there is no sync or the product does not build the module, because no
          // device binary can be found then.
          chooseDeviceLaunch(module, abis, binaryArtifacts, moduleInfo, diagnostics)
        } else {
          null
        }

        // When no launch was chosen, the first device ABI that maps to an arch sets the platform
        // and LLDB's ABI.
        val arch = chosen?.arch ?: abis.firstNotNullOfOrNull(NativeTestDeviceArch::fromAbi)
        val artifact = chosen?.artifact

        // The binary's ELF header decides; without one, the arch's test directory.
        val intoNativeTest64 = is64BitBinary(artifact?.localPath) ?: (arch?.nativeTestDir != "nativetest")

        val syncSymbolsRoot = artifacts?.deviceSymbolsRoot
        // Symbols, exec search paths and shared library lookups all use the product's device
        // symbols root, which is absent before a sync.
        val config = LldbDefaultsConfigFactory.createDeviceLaunchDefaults(
          abi = arch?.let { Abi.getEnum(it.abi) },
          debugFileSearchPaths = listOfNotNull(syncSymbolsRoot),
          execSearchPaths = syncSymbolsRoot
            ?.let { SymbolsExecSearchPaths.of(it, intoNativeTest64) } ?: emptyList(),
          sourceMap = sourceMap(androidBuildTop),
          debugDylibsDir = syncSymbolsRoot,
          rustVisualizerPaths = rustVisualizers,
        )

        DapResolvedTarget(
          selection = selection,
          platform = devicePlatform(selection, arch?.dapArch ?: "arm64"),
          compatibleProfileIds = setOf(module.language.profileId),
          preferredAdapterId = PREFERRED_ADAPTER_ID,
          adapterArtifact = artifact,
          diagnostics = diagnostics,
          launchArgs = buildMap {
            // A device launch passes no program path; the binary travels as adapterArtifact with
            // its local, remote and symbols paths.
            if (programArgs.isNotEmpty()) put("args", programArgs)
          },
          adapterLaunchArgs = mapOf(
            "lldb-dap" to LldbDapConfigAdapter.toDapLaunchArgs(config, runtime, false),
          ),
        )
      }
    }
  }

  private fun resolveNativeBinaryLaunch(
    selection: DapTargetSelection,
    module: NativeBinaryModule,
  ): DapResolvedTarget {
    // Same machine fallback as for tests: a missing or unknown id picks the module's default
    // machine.
    val machine =
      NativeTestMachine.fromId(selection.axisValues[AXIS_MACHINE]) ?: module.defaultMachine
    val syncState = SoongSyncManager.getInstance(project).syncState
    val androidBuildTop = runCatching { getAndroidBuildTop(project) }.getOrNull()
    val rustVisualizers =
      androidBuildTop?.let(RustVisualizerPathResolver::getRustVisualizerPaths) ?: emptyList()

    val diagnostics = mutableListOf<DapDiagnostic>()
    if (!module.supports(machine)) {
      diagnostics += DapDiagnostic(
        severity = DapDiagnostic.Severity.ERROR,
        code = "machine-unsupported",
        message = "'${module.name}' (${module.ruleType}) does not run on ${machine.displayName}.",
      )
    }
    if (syncState == null) {
      diagnostics += DapDiagnostic(
        severity = DapDiagnostic.Severity.ERROR,
        code = "not-synced",
        message = "The project is not synced.",
        suggestion = "Sync the project and try again.",
      )
    }

    val artifacts = syncState?.let { NativeBinaryArtifacts(it.androidProductOut) }
    // A local binary given by the selection replaces the module's.
    val explicitBinary = selection.axisValues[AXIS_LOCAL_BINARY]?.let { Path.of(it) }
    val builder = SoongModuleResolver.getInstance(project).moduleInfoSource
    val runtime = LldbRuntimeContext(project, null, null)

    return when (machine) {
      NativeTestMachine.HOST -> {
        // An explicit binary is used as given, with no existence check and no module-info lookup.
        val binary = explicitBinary
          ?: artifacts?.let { a ->
            val installed = builder.installedHostBinary(module.name)
            if (installed == null) {
              diagnostics += DapDiagnostic(
                DapDiagnostic.Severity.ERROR,
                DIAGNOSTIC_NOT_BUILT_FOR_TARGET,
                "module-info.json records no host binary for '${module.name}'.",
                "Check that the lunch target builds '${module.name}' for the host, then sync the project.",
              )
              null
            } else {
              // As for tests, a missing file is reported but its path is still launched, so the
              // error names where the binary was expected.
              a.hostBinary(installed).also {
                if (!it.isRegularFile()) diagnostics += DapDiagnostic(
                  DapDiagnostic.Severity.ERROR,
                  "binary-missing",
                  "The binary for '${module.name}' was not found at $it.",
                  "Build the module first.",
                )
              }
            }
          }

        val config = LldbDefaultsConfigFactory.createHostLaunchDefaults(
          sourceMap = sourceMap(androidBuildTop),
          rustVisualizerPaths = rustVisualizers,
        )
        DapResolvedTarget(
          selection = selection,
          platform = DapExecutionPlatform.localHost(),
          compatibleProfileIds = setOf(module.language.profileId),
          preferredAdapterId = PREFERRED_ADAPTER_ID,
          adapterArtifact = binary?.let { DapArtifact(localPath = it) },
          diagnostics = diagnostics,
          launchArgs = buildMap {
            if (binary != null) {
              put("program", binary.toString())
              put("cwd", binary.parent.toString())
            }
          },
          adapterLaunchArgs = mapOf("lldb-dap" to LldbDapConfigAdapter.toDapLaunchArgs(config, runtime, false)),
        )
      }
      NativeTestMachine.DEVICE -> {
        // An ABI axis value wins, then the first device ABI; with neither, arch stays null and the
        // platform defaults to "arm64".
        val abi = selection.axisValues["abi"]?.trim() ?: deviceAbis(selection).firstOrNull()
        val arch = NativeTestDeviceArch.fromAbi(abi)
        // 64-bit unless the arch's test directory says otherwise.
        val devicePrefer64Bit = arch?.let { it.nativeTestDir != "nativetest" } ?: true
        // The binary's path on the device: an explicit binary keeps its place under the
        // product output.
        val devicePath = if (explicitBinary != null) {
          // Example: with product output "/out/target/product/x" and binary
          // "/out/target/product/x/system/bin/foo", the device path is "/system/bin/foo"; without
          // a sync it is null.
          syncState?.let { "/${it.androidProductOut.relativize(explicitBinary)}" }
        } else if (artifacts != null) {
          // Picks one of the module's recorded device paths using the 64-bit preference, or null
          // when none fits.
          NativeBinaryArtifacts.installedBinary(builder.installedDevicePaths(module.name), devicePrefer64Bit)
        } else {
          null
        }
        // Reported only when the module's own binary was expected; an explicit binary, or a
        // missing sync, does not trigger it.
        if (explicitBinary == null && artifacts != null && devicePath == null) {
          diagnostics += DapDiagnostic(
            DapDiagnostic.Severity.ERROR,
            DIAGNOSTIC_NOT_BUILT_FOR_TARGET,
            "module-info.json records no device binary for '${module.name}'.",
            "Check that the lunch target builds '${module.name}', then sync the project.",
          )
        }

        // An explicit binary keeps its own file name on the device, but its symbols are looked up
        // at the device path it occupies in the product output.
        val artifact = if (explicitBinary != null && artifacts != null && devicePath != null) {
          DapArtifact(
            localPath = explicitBinary,
            remotePath = "${NativeBinaryArtifacts.deviceRemoteDir(module.name)}/${explicitBinary.fileName}",
            symbolsPath = artifacts.symbols(devicePath),
          )
        } else if (artifacts != null && devicePath != null) {
          // The module's binary is taken from the product output at its device path; a missing
          // file is reported, but the artifact is still returned.
          val binary = artifacts.binary(devicePath)
          if (!binary.isRegularFile()) {
            diagnostics += DapDiagnostic(
              DapDiagnostic.Severity.ERROR,
              "binary-missing",
              "The binary for '${module.name}' was not found at $binary.",
              "Build the module first.",
            )
          }
          DapArtifact(
            localPath = binary,
            remotePath = "${NativeBinaryArtifacts.deviceRemoteDir(module.name)}/${devicePath.substringAfterLast('/')}",
            symbolsPath = artifacts.symbols(devicePath),
          )
        } else {
          null
        }

        // The binary's ELF header decides; without one, the device's preference.
        val intoNativeTest64 = is64BitBinary(artifact?.localPath) ?: devicePrefer64Bit

        // Binaries use the same symbols root as tests, taken from NativeTestArtifacts.
        val syncSymbolsRoot = syncState?.let { NativeTestArtifacts(it.androidProductOut).deviceSymbolsRoot }
        val config = LldbDefaultsConfigFactory.createDeviceLaunchDefaults(
          abi = arch?.let { Abi.getEnum(it.abi) },
          debugFileSearchPaths = listOfNotNull(syncSymbolsRoot),
          execSearchPaths = syncSymbolsRoot
            ?.let { SymbolsExecSearchPaths.of(it, intoNativeTest64) } ?: emptyList(),
          sourceMap = sourceMap(androidBuildTop),
          debugDylibsDir = syncSymbolsRoot,
          rustVisualizerPaths = rustVisualizers,
        )
        // Unlike a test launch, no launchArgs are set, so a binary gets no program arguments.
        DapResolvedTarget(
          selection = selection,
          platform = devicePlatform(selection, arch?.dapArch ?: "arm64"),
          compatibleProfileIds = setOf(module.language.profileId),
          preferredAdapterId = PREFERRED_ADAPTER_ID,
          adapterArtifact = artifact,
          diagnostics = diagnostics,
          adapterLaunchArgs = mapOf("lldb-dap" to LldbDapConfigAdapter.toDapLaunchArgs(config, runtime, false)),
        )
      }
    }
  }

  /** The device test binary to launch and the arch it runs under, adding diagnostics for
   *  what is missing. `null` when no ABI is known or none maps to an arch. */
  private fun chooseDeviceLaunch(
    module: NativeTestModule,
    abis: List<String>,
    artifacts: NativeTestArtifacts,
    moduleInfo: ModuleInfoModuleSource,
    diagnostics: MutableList<DapDiagnostic>,
  ): DeviceLaunch? {
    // With no ABIs at all, the caller picks no arch and reports nothing from here.
    if (abis.isEmpty()) return null

    // The warning set by resolveDeviceBinary becomes a WARNING diagnostic, which does not block
    // the launch.
    fun build(arch: NativeTestDeviceArch, binary: InstalledTestBinary, path: Path, warning: String?): DeviceLaunch {
      if (warning != null) diagnostics += DapDiagnostic(
        DapDiagnostic.Severity.WARNING,
        "testcases-binary-mismatch",
        warning,
      )
      return DeviceLaunch(
        arch,
        DapArtifact(
          localPath = path,
          remotePath = "${NativeTestArtifacts.deviceRemoteDir(module.name, arch)}/${binary.fileName}",
          symbolsPath = artifacts.deviceSymbols(binary),
        ),
      )
    }

    // Keeps the device's ABI order, dropping ABIs that map to no arch and duplicate arches.
    val arches = abis.mapNotNull(NativeTestDeviceArch::fromAbi).distinct()
    if (arches.isEmpty()) {
      diagnostics += deviceArchNotInBuild(module, abis, builtArches = emptyList())
      return null
    }
    // Each arch is paired with the test binary module-info records for it; arches with no record
    // drop out.
    val inPayload = arches.mapNotNull { arch -> moduleInfo.installedDeviceTestBinary(module.name, arch)?.let { arch to it } }
    if (inPayload.isEmpty()) {
      diagnostics += notBuilt(module, arches.joinToString(" or ") { it.abi })
      // No binary is recorded for any arch, but the first arch is still returned so the platform
      // follows the device.
      return DeviceLaunch(arches.first(), null)
    }

    // The first recorded binary that exists on disk, in the device's ABI order.
    for ((arch, binary) in inPayload) {
      var warning: String? = null
      val path = artifacts.resolveDeviceBinary(module.name, arch, binary) { warning = it }
      if (path.isRegularFile()) return build(arch, binary, path, warning)
    }

    // The build has test payloads only for arches the device does not run.
    val builtArches = NativeTestDeviceArch.entries.filter { Files.isDirectory(artifacts.devicePayloadDir(module.name, it)) }
    if (builtArches.isNotEmpty()) {
      // Only when none of the recorded arches has a payload directory is the mismatch reported and
      // no binary returned.
      if (inPayload.none { (arch, _) -> arch in builtArches }) {
        diagnostics += deviceArchNotInBuild(module, abis, builtArches)
        return DeviceLaunch(arches.first(), null)
      }
    }

    // The binary is recorded but not on disk.
    val (arch, binary) = inPayload.first()
    var warning: String? = null
    val path = artifacts.resolveDeviceBinary(module.name, arch, binary) { warning = it }
    diagnostics += missingBinary(module, path)
    return build(arch, binary, path, warning)
  }

  /** The comma-separated `deviceAbis` axis value, trimmed, without empty entries. */
  private fun deviceAbis(selection: DapTargetSelection): List<String> =
    selection.axisValues["deviceAbis"]
      ?.split(',')
      ?.map { it.trim() }
      ?.filter { it.isNotEmpty() }
      ?: emptyList()

  /** The target for a descriptor; `null` for Java tests and other modules that are not
   *  run-only. */
  private fun descriptorToTarget(descriptor: SoongTargetDescriptor): DapTarget? = when (descriptor.category) {
    // A native test that toNativeTestModule rejects still gets a plain target instead of being
    // dropped.
    SoongModuleCategory.NATIVE_TEST -> (descriptor.toNativeTestModule()?.let { nativeTestTarget(it, descriptor.bpDir) }
      ?: plainTarget(descriptor))

    SoongModuleCategory.NATIVE_EXECUTABLE ->
      plainTarget(descriptor)

    SoongModuleCategory.NATIVE_LIBRARY ->
      plainTarget(descriptor)

    SoongModuleCategory.ANDROID_APP ->
      plainTarget(descriptor)

    SoongModuleCategory.JAVA_TEST,
    SoongModuleCategory.OTHER,
    ->
      if (descriptor.isRunOnly) runOnlyTarget(descriptor) else null
  }

  private fun plainTarget(descriptor: SoongTargetDescriptor): DapTarget {
    // The key and display name are both the module name.
    return DapPlainTarget(
      id = DapTargetId(ID, descriptor.moduleName),
      displayName = descriptor.moduleName,
      kind = descriptor.category.getDapKind() ?: DapTargetKind.APP,
      compatibleProfileIds = descriptor.language?.let { setOf(it.profileId) }
        // Apps get no languages here; `withAppLanguages` adds them where apps are offered.
        ?: if (descriptor.category == SoongModuleCategory.ANDROID_APP) emptySet() else NATIVE_LANGUAGE_IDS,
      preferredAdapterId = PREFERRED_ADAPTER_ID,
      hostAttributes = descriptorAttributes(descriptor),
    )
  }

  /** Gives app targets the native language ids when the app declares JNI libraries or
   *  installs shared libraries, and no languages otherwise. Other targets pass through. */
  private suspend fun withAppLanguages(
    results: List<Pair<SoongTargetDescriptor, DapTarget>>,
  ): List<DapTarget> {
    // Collects only app module names; when there are none, targets pass through unchanged with no
    // read action or module-info lookup.
    val appNames = results.mapNotNull {
      it.first.moduleName.takeIf { _ -> it.first.category == SoongModuleCategory.ANDROID_APP }
    }
    if (appNames.isEmpty()) return results.map { it.second }
    // Reading app module definitions from Blueprint PSI needs a read action.
    val declaringJniLibs = readAction {
      appNames.filter { module ->
        ManifestPackage.moduleDefs(project, module, BlueprintModuleSource.ANDROID_APP_RULE_TYPES)
          .any { AppNativeCode.declaresJniLibs(it) }
      }.toSet()
    }
    // Only apps that declare no JNI libraries need their installed paths checked.
    val shippedAs = SoongModuleResolver.getInstance(project).moduleInfoSource.installedDevicePaths(appNames - declaringJniLibs)

    return results.map { (descriptor, target) ->
      if (descriptor.category != SoongModuleCategory.ANDROID_APP) target
      else {
        // A declared JNI library decides at once; otherwise installed shared libraries among the
        // device paths decide, and an app absent from the map counts as installing none.
        val shipsJniLibs = declaringJniLibs.contains(descriptor.moduleName)
          || AppNativeCode.installsSharedLibraries(shippedAs[descriptor.moduleName].orEmpty())
        // Rebuilt with every field of the target except the languages.
        DapPlainTarget(
          id = target.id,
          displayName = target.displayName,
          kind = target.kind,
          compatibleProfileIds = if (shipsJniLibs) NATIVE_LANGUAGE_IDS else emptySet(),
          preferredAdapterId = target.preferredAdapterId,
          hostAttributes = target.hostAttributes,
        )
      }
    }
  }

  /** Java, shell and Python tests run through `atest`; their targets have no preferred
   *  adapter. */
  private fun runOnlyTarget(descriptor: SoongTargetDescriptor): DapTarget = DapPlainTarget(
    id = DapTargetId(ID, descriptor.moduleName),
    displayName = descriptor.moduleName,
    kind = DapTargetKind.TEST,
    compatibleProfileIds = runOnlyLanguages(descriptor.ruleType ?: ""),
    hostAttributes = descriptorAttributes(descriptor),
  )

  /** Java tests, and other modules whose rule type marks a test. */
  private val SoongTargetDescriptor.isRunOnly: Boolean
    get() = when (this.category) {
      SoongModuleCategory.JAVA_TEST -> true
      SoongModuleCategory.OTHER -> {
        val ruleType = this.ruleType ?: ""
        ruleType.endsWith("_test") || ruleType.endsWith("_test_host")
      }
      SoongModuleCategory.NATIVE_TEST,
      SoongModuleCategory.NATIVE_EXECUTABLE,
      SoongModuleCategory.NATIVE_LIBRARY,
      SoongModuleCategory.ANDROID_APP,
      -> false
    }

  /**
   * Example: "python_test_host" gives python and "sh_test" gives shellscript; any other rule type,
   * including an empty one, gives java.
   */
  private fun runOnlyLanguages(ruleType: String): Set<String> = when {
    ruleType.startsWith("python_") -> setOf("python")
    ruleType.startsWith("sh_") -> setOf("shellscript")
    else -> setOf("java")
  }

  /** A run-only target resolves with an error saying no adapter debugs it. */
  private fun resolveRunOnly(
    selection: DapTargetSelection,
    descriptor: SoongTargetDescriptor,
  ): DapResolvedTarget = DapResolvedTarget(
    selection = selection,
    platform = when {
      // A module listing DEVICE among its machines is placed on a device as arm64; any other
      // module runs on the local host.
      NativeTestMachine.DEVICE in descriptor.machines -> devicePlatform(selection, "arm64")
      else -> DapExecutionPlatform.localHost()
    },
    compatibleProfileIds = runOnlyLanguages(descriptor.ruleType ?: ""),
    diagnostics = listOf(
      DapDiagnostic(
        severity = DapDiagnostic.Severity.ERROR,
        code = DIAGNOSTIC_NO_DAP_ADAPTER,
        message = "'${descriptor.moduleName}' (${descriptor.ruleType}) runs through atest; " +
          "no DAP adapter debugs it.",
      ),
    ),
  )

  private fun devicePlatform(selection: DapTargetSelection, hostArch: String): DapExecutionPlatform {
    // A selection with no deviceId axis gets the name "android-device".
    val deviceId = selection.axisValues["deviceId"] ?: "android-device"
    return DapExecutionPlatform.Device(
      deviceId = deviceId,
      transport = "adb",
      os = "android",
      arch = hostArch,
    )
  }

  /**
   * The rule type and `.bp` directory are added only when known; the category name is always
   * added.
   */
  private fun descriptorAttributes(descriptor: SoongTargetDescriptor): Map<String, String> = buildMap {
    descriptor.ruleType?.let { put(ATTRIBUTE_RULE_TYPE, it) }
    descriptor.bpDir?.let { put(ATTRIBUTE_BP_DIR, it) }
    put(ATTRIBUTE_CATEGORY, descriptor.category.name)
  }

  /** Soong categories for the given kinds; no kinds means tests, executables and apps. */
  private fun categoriesForKinds(kinds: Set<DapTargetKind>): Set<SoongModuleCategory> {
    if (kinds.isEmpty()) {
      return setOf(
        SoongModuleCategory.NATIVE_TEST,
        SoongModuleCategory.NATIVE_EXECUTABLE,
        SoongModuleCategory.ANDROID_APP,
      )
    }
    return buildSet {
      if (DapTargetKind.TEST in kinds) add(SoongModuleCategory.NATIVE_TEST)
      if (DapTargetKind.EXECUTABLE in kinds) add(SoongModuleCategory.NATIVE_EXECUTABLE)
      if (DapTargetKind.APP in kinds) add(SoongModuleCategory.ANDROID_APP)
      if (DapTargetKind.LIBRARY in kinds) add(SoongModuleCategory.NATIVE_LIBRARY)
    }
  }

  /**
   * The attach target is an app with native languages and no host attributes, so anchors and axes
   * treat it as a plain app.
   */
  private fun attachTarget(id: DapTargetId): DapTarget = DapPlainTarget(
    id = id,
    displayName = id.key,
    kind = DapTargetKind.APP,
    compatibleProfileIds = setOf("cpp", "rust"),
    preferredAdapterId = PREFERRED_ADAPTER_ID,
  )

  /**
   * The message names the path where the test binary was expected.
   */
  private fun missingBinary(module: NativeTestModule, path: Path): DapDiagnostic = DapDiagnostic(
    severity = DapDiagnostic.Severity.ERROR,
    code = "binary-missing",
    message = "The test binary for '${module.name}' was not found at $path.",
    suggestion = "Build the module first.",
  )

  /** module-info.json records no test binary of the module for [target]. */
  private fun notBuilt(module: NativeTestModule, target: String): DapDiagnostic = DapDiagnostic(
    severity = DapDiagnostic.Severity.ERROR,
    code = DIAGNOSTIC_NOT_BUILT_FOR_TARGET,
    message = "module-info.json records no $target test binary for '${module.name}'.",
    suggestion = "Check that the lunch target builds for $target, then sync the project.",
  )

  /** The build has no test binary for any of the device's ABIs. */
  private fun deviceArchNotInBuild(
    module: NativeTestModule,
    abis: List<String>,
    builtArches: List<NativeTestDeviceArch>,
  ): DapDiagnostic = DapDiagnostic(
    severity = DapDiagnostic.Severity.ERROR,
    code = DIAGNOSTIC_DEVICE_ARCH_NOT_IN_BUILD,
    message = if (builtArches.isEmpty()) {
      "Soong builds no tests for the device's ABIs (${abis.joinToString(", ")})."
    } else {
      "The build has '${module.name}' only for ${builtArches.joinToString(", ") { it.abi }}, " +
        "not for the device's ABIs (${abis.joinToString(", ")})."
    },
    suggestion = "Pick a device of the lunch target's architecture, or lunch a target for this device.",
  )

  /** module-info.json has no entry for the module at all. */
  private fun notBuiltForProduct(module: NativeTestModule): DapDiagnostic = DapDiagnostic(
    severity = DapDiagnostic.Severity.ERROR,
    code = DIAGNOSTIC_NOT_BUILT_FOR_PRODUCT,
    message = "The lunch target does not build '${module.name}'; module-info.json has no entry for it.",
    suggestion = "It may be disabled, or only enabled for other architectures. Check its enabled and " +
      "arch properties in Android.bp.",
  )

  /** Maps `/b/f/w` and the empty prefix to the local build top. */
  private fun sourceMap(androidBuildTop: String?): Map<String, String> =
    androidBuildTop?.let { mapOf("/b/f/w" to it, "" to it) } ?: emptyMap()

  /** The chosen device arch and, if one was found, the test binary to launch. */
  private class DeviceLaunch(val arch: NativeTestDeviceArch, val artifact: DapArtifact?)

  companion object {
    // The public constants are the keys and diagnostic codes used in axis values, host attributes
    // and diagnostics built here.
    const val ID = "asfp"
    const val AXIS_MACHINE = "machine"
    const val AXIS_FILTER = "filter"

    /** A local binary to debug instead of the module's. */
    const val AXIS_LOCAL_BINARY = "localBinary"
    // Code of the error that resolveRunOnly adds.
    const val DIAGNOSTIC_NO_DAP_ADAPTER = "no-dap-adapter"
    /** module-info.json records no binary of the module for the chosen machine. */
    const val DIAGNOSTIC_NOT_BUILT_FOR_TARGET = "not-built-for-target"

    /** module-info.json has no entry for the module. */
    const val DIAGNOSTIC_NOT_BUILT_FOR_PRODUCT = "not-built-for-product"

    /** The build has no test binary for the device's ABIs. */
    const val DIAGNOSTIC_DEVICE_ARCH_NOT_IN_BUILD = "device-arch-not-in-build"
    private const val BUILD_ID_DIR = ".build-id"

    // Used only by packageMatch, and only when debug logging is on.
    private val LOG = logger<AsfpDapTargetsProvider>()
    // The adapter id set on every target and resolved target here, except run-only ones.
    private const val PREFERRED_ADAPTER_ID = "lldb-builtin"

    const val ATTRIBUTE_RULE_TYPE = "ruleType"
    const val ATTRIBUTE_BP_DIR = "bpDir"

    /** The target's [SoongModuleCategory] name. */
    const val ATTRIBUTE_CATEGORY = "category"
    // The same languages that attachTarget and the device attach result write out as a literal
    // set.
    private val NATIVE_LANGUAGE_IDS = setOf("cpp", "rust")
    // Apps are left out, so identifyImage never maps a native image to an app module.
    private val NATIVE_IMAGE_CATEGORIES = setOf(
      SoongModuleCategory.NATIVE_LIBRARY,
      SoongModuleCategory.NATIVE_EXECUTABLE,
      SoongModuleCategory.NATIVE_TEST,
    )
    // Limits APK identification to app modules.
    private val APPLICATION_CATEGORIES = setOf(SoongModuleCategory.ANDROID_APP)

    private const val APK_SUFFIX = ".apk"

    /** The file name of an installed app's APK, which names no module. */
    private const val INSTALLED_APK_NAME = "base.apk"

    /** The target for a native test module. */
    fun nativeTestTarget(module: NativeTestModule, bpDir: String?): DapTarget = DapPlainTarget(
      id = DapTargetId(ID, module.name),
      displayName = module.name,
      kind = DapTargetKind.TEST,
      compatibleProfileIds = setOf(module.language.profileId),
      preferredAdapterId = PREFERRED_ADAPTER_ID,
      hostAttributes = buildMap {
        put(ATTRIBUTE_RULE_TYPE, module.ruleType)
        bpDir?.let { put(ATTRIBUTE_BP_DIR, it) }
      },
    )

    /**
     * Whether the binary is 64-bit, from its image identity or else its ELF header; `null`
     * when there is no such file or it cannot be told.
     */
    private fun is64BitBinary(path: Path?): Boolean? {
      // A missing path or a file that is not regular gives null, so callers fall back to the
      // arch's preference.
      if (path == null || !path.isRegularFile()) return null
      // The image identity, when NativeImages can read one, is taken over the header bytes.
      NativeImages.read(path)?.let { return it.is64Bit }
      return runCatching {
        Files.newInputStream(path).use { input ->
          val header = ByteArray(5)
          // Reads the first five bytes and requires the ELF magic 0x7f 'E' 'L' 'F'; a shorter
          // file, another format or an I/O error gives null.
          if (input.readNBytes(header, 0, 5) == 5 && header[0] == 0x7f.toByte() &&
            header[1] == 'E'.code.toByte() && header[2] == 'L'.code.toByte() && header[3] == 'F'.code.toByte()
          ) {
            // EI_CLASS: 1 is 32-bit, 2 is 64-bit.
            when (header[4].toInt()) {
              1 -> false
              2 -> true
              else -> null
            }
          } else {
            null
          }
        }
      }.getOrNull()
    }
  }
}
