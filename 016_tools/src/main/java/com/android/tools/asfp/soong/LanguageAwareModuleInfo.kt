/*
 * Wraps a Soong module record and decides, per language, which of its sources and build outputs a
 * project should use. Both subclasses share the parent's rules: sources under "out" count as
 * generated, and modules under certain paths have their build output suppressed through
 * shouldIgnoreBuildOutput, which most output getters check before reading the record. The Java
 * variant merges generated sources, source jars, R jars and an optional class jar into build
 * target strings. The C/C++ variant returns only generated sources as targets and assembles
 * ordered compiler flag lists from its nullable flag groups.
 */
package com.android.tools.asfp.soong

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.asfp.cxx.ModuleBpCcDepsFlags
import com.android.tools.asfp.cxx.getCppFlagsOrEmpty
import java.nio.file.Path

@StabilityInferred(parameters = 1)
sealed class LanguageAwareModuleInfo : AugmentedModuleInfo {
  abstract override val soongModuleInfo: SoongModuleInfo

  companion object {
    // A set of module.class elements that indicate a variant of a 'test' module type
    private val TEST_MODULE_TYPES = setOf("NATIVE_TESTS", "ROBOLECTRIC")
    /**
     * Path prefixes where no build output should be used for the corresponding module.
     */
    private val NO_BUILD_PATH_PREFIXES =
        setOf(
            Path.of("frameworks/base/api"),
            Path.of("tools/metalava"),
        )
    private val NO_BUILD_EXACT_PATHS = setOf(Path.of("prebuilts/sdk"))
  }

  /**
   * Any single signal is enough to mark a module as a test; a null moduleType makes the last check
   * false, while a moduleType such as "cc_test" makes it true.
   */
  override val isTest: Boolean get() {
    return soongModuleInfo.classes.any { it in TEST_MODULE_TYPES } ||
        soongModuleInfo.tags.contains("tests") ||
        soongModuleInfo.testConfig.isNotEmpty() ||
        soongModuleInfo.compatibilitySuites.isNotEmpty() ||
        isRobolectric ||
        soongModuleInfo.moduleType?.contains("test") ?: false
  }

  override fun generatedSources(): Set<Path> {
    if (shouldIgnoreBuildOutput()) {
      return emptySet()
    }
    // Path.startsWith compares whole name elements, so "out/soong/x.java" counts as generated but
    // "output/x.java" does not.
    return soongModuleInfo.srcs.filter { it.startsWith(Path.of("out")) }.toSet()
  }

  override fun nonGeneratedSources(): Set<Path> =
      soongModuleInfo.srcs.filterNot { it.startsWith(Path.of("out")) }.toSet()

  /**
   * Prefixes match whole path elements, so "frameworks/base/api/current" is ignored. The exact set
   * must equal the path, so "prebuilts/sdk/current" is not ignored.
   */
  fun shouldIgnoreBuildOutput(): Boolean {
    return NO_BUILD_PATH_PREFIXES.any { soongModuleInfo.path.startsWith(it) } ||
        soongModuleInfo.path in NO_BUILD_EXACT_PATHS
  }

  data class JavaModuleInfo(override val soongModuleInfo: SoongModuleInfo) :
      LanguageAwareModuleInfo() {

    override val isAndroidApp: Boolean get() = soongModuleInfo.classes.any { it == "APPS" }

    override val isRobolectric: Boolean get() =
        soongModuleInfo.classes.any { it == "ROBOLECTRIC" } ||
            soongModuleInfo.compatibilitySuites.any { it == "robolectric-tests" }

    override fun buildTargets(): Set<String> {
      // The Path sets are merged before being converted to strings, so a path that appears in more
      // than one set yields one target.
      return (generatedSources() union srcJars() union rJars() union setOfNotNull(classJar()))
          .map { it.toString() }
          .toSet()
    }

    override fun classJar(): Path? {
      if (shouldIgnoreBuildOutput() ||
          // No class jar for test modules
          isTest) {
        return null
      }
      // For example, a module with no jarjar rules and one source file gets null here. A module
      // with jarjar rules returns its first class jar even when it has sources.
      if (
          // Modules with jarjar rules keep their class jar
          soongModuleInfo.jarjarRules.isEmpty() &&
              // Modules with sources or source jars get no class jar
              (soongModuleInfo.srcs.isNotEmpty() || srcJars().isNotEmpty())
      ) {
        return null
      }
      // Returns null when the module lists no class jars.
      return soongModuleInfo.classJars.firstOrNull()
    }

    override fun srcJars(): Set<Path> {
      if (shouldIgnoreBuildOutput()) {
        return emptySet()
      }
      return soongModuleInfo.srcJars
    }

    override fun rJars(): Set<Path> {
      if (shouldIgnoreBuildOutput()) {
        return emptySet()
      }
      return soongModuleInfo.rJars
    }

    override fun aar(): Path? {
      return soongModuleInfo.aars.firstOrNull()
    }

    override fun auxSources(): Set<Path> {
      // Set plus merges asset and resource directories, so a directory listed in both appears
      // once.
      return soongModuleInfo.assetDirs + soongModuleInfo.resourceDirs
    }
  }

  data class CcModuleInfo(
      override val soongModuleInfo: SoongModuleInfo,
      val globalCommonFlags: ModuleBpCcDepsFlags? = null,
      val localCommonFlags: ModuleBpCcDepsFlags? = null,
      val globalCFlags: ModuleBpCcDepsFlags? = null,
      val localCFlags: ModuleBpCcDepsFlags? = null,
      val globalCOnlyFlags: ModuleBpCcDepsFlags? = null,
      val localCOnlyFlags: ModuleBpCcDepsFlags? = null,
      val globalCppFlags: ModuleBpCcDepsFlags? = null,
      val localCppFlags: ModuleBpCcDepsFlags? = null,
      val systemIncludeFlags: ModuleBpCcDepsFlags? = null,
  ) : LanguageAwareModuleInfo() {
    override fun buildTargets(): Set<String> {
      // Native modules expose only generated sources as targets, so this is empty whenever build
      // output is ignored.
      return generatedSources().map { it.toString() }.toSet()
    }

    companion object {
      val EXCLUDED_NATIVE_FILE_EXTENSIONS = setOf("a", "o", "so")

      fun CcModuleInfo.getCppFlags(root: Path): List<String> {
        // Order matters
        return (getCommonFlags(this, root)
            + globalCppFlags.getCppFlagsOrEmpty(root)
            + localCppFlags.getCppFlagsOrEmpty(root))
      }

      fun CcModuleInfo.getCFlags(root: Path): List<String> {
        // Order matters
        return (getCommonFlags(this, root) + globalCOnlyFlags.getCppFlagsOrEmpty(root) + localCOnlyFlags.getCppFlagsOrEmpty(root))
      }

      /**
       * Global groups come before their local counterparts and system include flags come last, so
       * getCppFlags and getCFlags start with the same sequence before adding their
       * language-specific groups.
       */
      private fun getCommonFlags(cc: CcModuleInfo, root: Path) =
          (cc.globalCommonFlags.getCppFlagsOrEmpty(root)
              + cc.localCommonFlags.getCppFlagsOrEmpty(root)
              + cc.globalCFlags.getCppFlagsOrEmpty(root)
              + cc.localCFlags.getCppFlagsOrEmpty(root)
              + cc.systemIncludeFlags.getCppFlagsOrEmpty(root))
    }
  }
}
