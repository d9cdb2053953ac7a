/*
 * Turns the C/C++ modules of a merged Soong module-info set into per-source compile entries for
 * query sync, and finds which modules list a given source file. Both public methods read one
 * lazily built map of C/C++ modules keyed by module name. The configured repository root is passed
 * to the flag getters and is used to resolve source paths when matching files.
 */
package com.android.tools.asfp.querysync

import com.android.tools.asfp.config.AsfpProjectConfig
import com.android.tools.asfp.soong.LanguageAwareModuleInfo
import com.android.tools.asfp.soong.MergedModuleInfo
import com.android.tools.ndk.configuration.cxxLanguageKindFromExtension
import com.jetbrains.cidr.lang.CLanguageKind
import java.io.File
import kotlin.io.path.extension

class AsfpQuerySyncAnalyzer(private val mergedModuleInfo: MergedModuleInfo<*>, val asfpConfig: AsfpProjectConfig) {
  private val soongRootFolder = File(asfpConfig.repo)

  /**
   * Built on first use and then kept. filterValues keeps only C/C++ entries, so the cast in
   * mapValues cannot fail.
   */
  private val allCcModules: Map<String, LanguageAwareModuleInfo.CcModuleInfo> by lazy {
    mergedModuleInfo.moduleInfo.filterValues { it is LanguageAwareModuleInfo.CcModuleInfo }.mapValues {
      it.value as LanguageAwareModuleInfo.CcModuleInfo
    }
  }

  data class CcSourceInfo(
      val moduleName: String,
      val sourceFile: File,
      val languageKind: CLanguageKind,
      val compiler: File,
      val flags: List<String>
  )

  /**
   * For the given modules, lists the source files that should be built for each module
   */
  fun ccSourceInfos(moduleNames: Collection<String>) = sequence {
    /**
     * This cache is created anew on each iteration of the sequence. Equal flag lists map to the
     * first instance stored, so the yielded entries share one list object instead of holding many
     * equal copies.
     */
    val internedFlags = mutableMapOf<List<String>, List<String>>()
    val allModules = allCcModules
    /**
     * Each name must be a C/C++ module, because getValue throws NoSuchElementException otherwise
     * and ends the iteration at that point.
     */
    moduleNames.forEach { moduleName ->
      val module = allModules.getValue(moduleName)
      val sources = module.soongModuleInfo.srcs.asSequence()
      sources.forEach { source ->
        val languageKind = cxxLanguageKindFromExtension(source.extension)

        // Only sources classified as C get the C compiler and C flags. Every other kind, including
        // an unrecognised extension, gets the C++ compiler and C++ flags.
        val compiler =
          when (languageKind) {
            CLanguageKind.C -> mergedModuleInfo.clangCFile
            else -> mergedModuleInfo.clangCppFile
          }

        val cFlags =
          when (languageKind) {
            CLanguageKind.C -> with(LanguageAwareModuleInfo.CcModuleInfo) { module.getCFlags(soongRootFolder.toPath()) }
            else -> with(LanguageAwareModuleInfo.CcModuleInfo) { module.getCppFlags(soongRootFolder.toPath()) }
          }

        val extraArguments = internedFlags.getOrPut(cFlags) {
          cFlags
        }

        // A kind that is null or not a CLanguageKind is reported as CPP, which matches the C++
        // compiler and flags chosen above.
        yield(CcSourceInfo(moduleName = moduleName, sourceFile = source.toFile(), languageKind as? CLanguageKind ?: CLanguageKind.CPP, compiler, extraArguments))
      }
    }
  }

  /**
   * Matches on the exact path string after resolving each src against the repository root. With
   * root /src, src a/b.c matches File("/src/a/b.c") but not an equivalent path such as
   * /src/a/../a/b.c.
   */
  fun modulesContainingSourceFile(sourceFile: File): Map<String, LanguageAwareModuleInfo.CcModuleInfo> =
    allCcModules.filterValues { module -> module.soongModuleInfo.srcs.any { soongRootFolder.resolve(it.toString()).path == sourceFile.path } }
}
