/*
 * Rebuilds the native workspace from a set of Soong C/C++ modules. It clears every existing
 * configuration, then registers each module's sources with the matching clang binary and flags for
 * C or C++. Paths are resolved against the Soong root, and each file is added only once, under the
 * first module that lists it. Identical flag lists share one switches object, and the counts of
 * files and distinct flag sets are printed to the console at the end.
 */
package com.android.tools.asfp.cxx

import com.android.tools.asfp.soong.LanguageAwareModuleInfo
import com.android.tools.asfp.toolwindow.SoongConsoleView
import com.android.tools.ndk.configuration.cxxLanguageKindFromFile
import com.android.tools.ndk.configuration.getSwitchValueOrNull
import com.android.tools.ndk.sync.NativeWorkspace
import com.android.tools.ndk.sync.NativeWorkspaceModifier
import com.google.common.collect.ImmutableList
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import java.io.File
import java.nio.file.Path
import java.util.LinkedHashMap
import java.util.LinkedHashSet

class AsfpNativeWorkspaceModifier(private val soongRootFolder: Path,
                                  private var clangC: File,
                                  private var clangCpp: File,
                                  private val ccModules: Set<LanguageAwareModuleInfo.CcModuleInfo>,
                                  private val console: SoongConsoleView
) : NativeWorkspaceModifier {

  override val module: String
    get() = ""

  override fun modify(nativeWorkspace: NativeWorkspace) {
    var distinctFlagsCount = 0
    val switchCache: MutableMap<List<String>, CidrCompilerSwitches> =
      LinkedHashMap<List<String>, CidrCompilerSwitches>()
    val addedSourcePaths: MutableSet<Path> = LinkedHashSet()

    fun addSource(
      compiler: File,
      sourceFile: File,
      flags: List<String>,
      variant: String,
    ) {
      // computeIfAbsent keys on list equality, so equal flag lists reuse one CidrCompilerSwitches
      // and bump the counter once; e.g. files with flags A, A, B give a count of 2.
      switchCache
        .computeIfAbsent(flags) {
          ++distinctFlagsCount
          CidrCompilerSwitches(ImmutableList.copyOf<String>(flags))
        }
        .let { switches ->
          val abi = flags.getSwitchValueOrNull("-target")?.substringBefore("-") ?: ""
          val toolchain = soongRootFolder.toFile()
          nativeWorkspace.addSource(variant, abi, sourceFile, compiler, toolchain, switches)
        }
    }
    // The predicate accepts everything, so all prior configuration is removed before rebuilding.
    nativeWorkspace.clearConfig { true }
    ccModules.forEach { module ->
      nativeWorkspace.setModule(module.soongModuleInfo.moduleName)
      module.soongModuleInfo.srcs.forEach source@{
        val srcPath = soongRootFolder.resolve(it)
        // A source listed by several modules keeps the first module's flags and variant, and later
        // ones skip it.
        if (!addedSourcePaths.add(srcPath)) {
          return@source
        }
        val sourceFile = srcPath.toFile()
        val (compiler, flags) =
          when (val languageKind = sourceFile.cxxLanguageKindFromFile()) {
            CLanguageKind.C -> {
              Pair(
                clangC,
                LanguageAwareModuleInfo.CcModuleInfo.getCFlags(module, soongRootFolder)
              )
            }

            CLanguageKind.CPP -> {
              Pair(
                clangCpp,
                LanguageAwareModuleInfo.CcModuleInfo.getCppFlags(module, soongRootFolder),
              )
            }

            else -> {
              // Any source that is neither C nor C++ ends the whole modify call with this
              // exception.
              throw IllegalStateException(languageKind.toString())
            }
          }
        addSource(compiler, sourceFile, flags, module.soongModuleInfo.moduleName)
      }
    }

    // The file count covers only deduplicated paths.
    console.print(
      "${addedSourcePaths.size} C/C++ files found with $distinctFlagsCount unique sets of flags."
    )
  }
}
