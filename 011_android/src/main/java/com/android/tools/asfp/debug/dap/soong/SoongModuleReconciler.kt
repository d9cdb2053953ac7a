package com.android.tools.asfp.debug.dap.soong

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.application

/**
 * Reconciles potentially conflicting [SoongTargetDescriptor] objects from the blueprint and
 * module-info sources.
 *
 * [findMismatches] and [merge] are pure functions with no side effects.
 * [reconcile] composes them with a configurable strict/warn policy: in strict mode the first
 * mismatch is thrown, otherwise every mismatch is logged as a warning.
 */
object SoongModuleReconciler {
  private val LOG = Logger.getInstance(SoongModuleReconciler::class.java)

  /** System property that forces strict mode when set to `true`. */
  const val STRICT_MODE_PROPERTY = "asfp.dap.soongModuleReconciler.strict"

  /** When set, strict mode is active in unit test mode. */
  @Volatile
  var strictInTests: Boolean = true

  fun isStrictMode(): Boolean {
    // A missing property reads as null and yields false; any case of "true" enables strict mode
    // here, even outside tests and even when strictInTests is false.
    if (System.getProperty(STRICT_MODE_PROPERTY).toBoolean()) return true
    // Outside unit test mode, strict mode can only come from the system property.
    return strictInTests && application.isUnitTestMode
  }

  // ---------------------------------------------------------------------------
  // findMismatches() — pure, composable, no side effects
  // ---------------------------------------------------------------------------

  /**
   * Evaluates two descriptors of the *same module* and returns any structural mismatches as
   * values. This function has no side effects — it does not throw, log, or mutate state.
   *
   * Each returned [SoongModuleMismatchException] captures an independent disagreement on a
   * single field. The list is empty when the two descriptors are compatible.
   */
  fun findMismatches(
    blueprint: SoongTargetDescriptor,
    moduleInfo: SoongTargetDescriptor
  ): List<SoongModuleMismatchException> {
    val mismatches = mutableListOf<SoongModuleMismatchException>()
    val moduleName = blueprint.moduleName
    // The reported bpDir falls back to module-info's, so the message can name a directory even
    // when the blueprint has none.
    val bpDir = blueprint.bpDir ?: moduleInfo.bpDir

    // Category mismatch: known values that disagree (OTHER is treated as compatible).
    if (blueprint.category != SoongModuleCategory.OTHER
        && moduleInfo.category != SoongModuleCategory.OTHER
        && blueprint.category != moduleInfo.category) {
      mismatches.add(SoongModuleMismatchException(
        moduleName, "category", blueprint.category, moduleInfo.category, bpDir))
    }

    // Language mismatch: null on either side = compatible; disagreement only on category agreement.
    if (blueprint.language != null && moduleInfo.language != null
        && blueprint.language != moduleInfo.language && blueprint.category == moduleInfo.category) {
      // This check only runs when both categories are equal, so a pair such as OTHER and a known
      // category never reports a language mismatch.
      mismatches.add(SoongModuleMismatchException(moduleName, "language", blueprint.language, moduleInfo.language, bpDir))
    }

    // TEST-specific field mismatches: skipped when either side is non-test or the blueprint has unresolved defaults.
    if (blueprint.category == SoongModuleCategory.NATIVE_TEST
        && moduleInfo.category == SoongModuleCategory.NATIVE_TEST
        && !blueprint.hasUnresolvedDefaults) {

      // Machine mismatch: empty on either side = unknown; disagreement only when both sides have machines.
      if (blueprint.machines.isNotEmpty() && moduleInfo.machines.isNotEmpty()
          && blueprint.machines.toSet() != moduleInfo.machines.toSet()) {
        // Comparing as sets ignores order and duplicates, so [DEVICE, HOST] and [HOST, DEVICE,
        // HOST] count as the same machines.
        mismatches.add(SoongModuleMismatchException(
          moduleName, "machines", blueprint.machines, moduleInfo.machines, bpDir))
      }

      // Partition flags are compared only when both sides build for DEVICE; a host-only side
      // leaves isVendor and isProduct unchecked.
      val moduleInfoHasDevice = moduleInfo.machines.contains(NativeTestMachine.DEVICE)

      // Vendor/product: only meaningful when both sides contain DEVICE.
      if (blueprint.machines.contains(NativeTestMachine.DEVICE) && moduleInfoHasDevice
          && blueprint.isVendor != moduleInfo.isVendor) {
        mismatches.add(SoongModuleMismatchException(
          moduleName, "isVendor", blueprint.isVendor, moduleInfo.isVendor, bpDir))
      }
      if (blueprint.machines.contains(NativeTestMachine.DEVICE) && moduleInfoHasDevice
          && blueprint.isProduct != moduleInfo.isProduct) {
        mismatches.add(SoongModuleMismatchException(
          moduleName, "isProduct", blueprint.isProduct, moduleInfo.isProduct, bpDir))
      }
    }

    return mismatches
  }

  // ---------------------------------------------------------------------------
  // reconcile() — composes findMismatches + merge with strict/warn policy
  // ---------------------------------------------------------------------------

  /**
   * Entry point for resolving a module described by both a blueprint and a module-info
   * descriptor: mismatch detection, strict/warn policy, and descriptor merging.
   */
  fun reconcile(
    blueprint: SoongTargetDescriptor,
    moduleInfo: SoongTargetDescriptor,
    bpModifiedSinceSync: Boolean
  ): SoongTargetDescriptor {
    if (!bpModifiedSinceSync) {
      // Skip conflict detection when the bp was modified since sync — module-info no longer
      // reflects the modified build graph, so field disagreements are expected.
      val mismatches = findMismatches(blueprint, moduleInfo)
      if (mismatches.isNotEmpty()) {
        val firstMismatch = mismatches.first()
        // Only the first mismatch is thrown in strict mode; the remaining ones are neither thrown
        // nor logged, so a strict failure can hide further disagreements.
        if (isStrictMode()) throw firstMismatch
        mismatches.forEach { LOG.warn(it.message) }
      }
    }
    // Merging runs after warnings and also when conflict detection was skipped, so callers always
    // get a merged descriptor unless strict mode threw.
    return merge(blueprint, moduleInfo, bpModifiedSinceSync)
  }

  // ---------------------------------------------------------------------------
  // merge() — partial-knowledge preserving merge, no assertions
  // ---------------------------------------------------------------------------

  /**
   * Merges two descriptors of the same module into a single value, preserving partial knowledge
   * from either side.
   *
   * Merge strategy:
   * - **ruleType, language, bpDir**: blueprint value, falling back to module-info when null.
   * - **category**: module-info when the bp is unmodified and module-info's category is not
   *   OTHER; otherwise blueprint.
   * - **machines**: blueprint when the bp was modified; otherwise module-info, falling back to
   *   blueprint when module-info has none.
   * - **Device partition** (isVendor, isProduct): module-info when the bp is unmodified and
   *   module-info contains DEVICE; otherwise blueprint.
   * - **sharedLibs, compatibilitySuites**: blueprint when the bp was modified; otherwise the
   *   distinct union of both sides, blueprint first.
   * - **testConfig**: the modified blueprint's config wins, falling back to module-info; when
   *   unmodified, module-info wins, falling back to blueprint.
   * - **Booleans** (autoTestConfig, isUnitTest): logical OR.
   * - **textOffset, testPerSrc, symlinks, hasUnresolvedDefaults**: blueprint.
   *
   * @param bpModifiedSinceSync when true, the `Android.bp` has been modified since the
   *     module-info snapshot, so blueprint data is preferred.
   */
  fun merge(
    blueprint: SoongTargetDescriptor,
    moduleInfo: SoongTargetDescriptor,
    bpModifiedSinceSync: Boolean
  ): SoongTargetDescriptor {
    // Module-info's partition is used only when the bp is unmodified and module-info knows the device build.
    val useModuleInfoPartition =
      !bpModifiedSinceSync && moduleInfo.machines.contains(NativeTestMachine.DEVICE)

    // The name always comes from the blueprint; callers must pass two descriptors of the same
    // module, since a differing module-info name is dropped silently.
    val mergedModuleName = blueprint.moduleName
    val mergedRuleType = blueprint.ruleType ?: moduleInfo.ruleType
    // For example, an unmodified bp with blueprint NATIVE_TEST and module-info OTHER keeps
    // NATIVE_TEST, while any known module-info category wins over the blueprint.
    val mergedCategory = if (!bpModifiedSinceSync && moduleInfo.category != SoongModuleCategory.OTHER) {
      moduleInfo.category
    } else {
      blueprint.category
    }
    val mergedLanguage = blueprint.language ?: moduleInfo.language
    val mergedBpDir = blueprint.bpDir ?: moduleInfo.bpDir
    val mergedTextOffset = blueprint.textOffset
    val mergedMachines = if (bpModifiedSinceSync) {
      blueprint.machines
    } else {
      // An empty module-info machine list means unknown, so the blueprint list is used instead of
      // producing no machines.
      moduleInfo.machines.ifEmpty { blueprint.machines }
    }
    val mergedTestPerSrc = blueprint.testPerSrc
    val mergedIsVendor = if (useModuleInfoPartition) moduleInfo.isVendor else blueprint.isVendor
    val mergedIsProduct = if (useModuleInfoPartition) moduleInfo.isProduct else blueprint.isProduct
    // Order-preserving union, blueprint entries first.
    val mergedSharedLibs = if (bpModifiedSinceSync) {
      blueprint.sharedLibs
    } else {
      (blueprint.sharedLibs + moduleInfo.sharedLibs).distinct()
    }
    val mergedSymlinks = blueprint.symlinks
    // Union example: blueprint [a, b] and module-info [b, c] give [a, b, c].
    val mergedCompatibilitySuites = if (bpModifiedSinceSync) {
      blueprint.compatibilitySuites
    } else {
      (blueprint.compatibilitySuites + moduleInfo.compatibilitySuites).distinct()
    }
    // Unlike sharedLibs and machines, a modified bp still falls back to module-info's testConfig
    // when its own is null.
    val mergedTestConfig = if (bpModifiedSinceSync) {
      blueprint.testConfig ?: moduleInfo.testConfig
    } else {
      // Unmodified bp: module-info is preferred but falls back to blueprint if absent.
      moduleInfo.testConfig ?: blueprint.testConfig
    }
    // Because of the OR, a true from module-info survives even when the bp was modified and now
    // says false.
    val mergedAutoTestConfig = blueprint.autoTestConfig || moduleInfo.autoTestConfig
    val mergedIsUnitTest = blueprint.isUnitTest || moduleInfo.isUnitTest
    val mergedHasUnresolvedDefaults = blueprint.hasUnresolvedDefaults
    return SoongTargetDescriptor(
      moduleName = mergedModuleName,
      ruleType = mergedRuleType,
      category = mergedCategory,
      language = mergedLanguage,
      bpDir = mergedBpDir,
      textOffset = mergedTextOffset,
      machines = mergedMachines,
      testPerSrc = mergedTestPerSrc,
      isVendor = mergedIsVendor,
      isProduct = mergedIsProduct,
      sharedLibs = mergedSharedLibs,
      symlinks = mergedSymlinks,
      compatibilitySuites = mergedCompatibilitySuites,
      testConfig = mergedTestConfig,
      autoTestConfig = mergedAutoTestConfig,
      isUnitTest = mergedIsUnitTest,
      hasUnresolvedDefaults = mergedHasUnresolvedDefaults,
    )
  }
}
