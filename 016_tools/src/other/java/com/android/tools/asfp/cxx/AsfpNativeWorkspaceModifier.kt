/*
 * Rebuilds a native workspace from a set of Soong C/C++ modules. The existing config is cleared
 * first, then each module's sources are resolved against the Soong root and registered with a
 * compiler, an ABI and a set of switches. The compiler and flags are picked by each file's
 * language kind. Identical flag lists share one cached switch set within a modify call. A summary
 * count is printed to the console at the end.
 */
package com.android.tools.asfp.cxx

import com.android.tools.asfp.soong.LanguageAwareModuleInfo
import com.android.tools.asfp.toolwindow.SoongConsoleView
import com.android.tools.ndk.configuration.cxxLanguageKindFromFile
import com.android.tools.ndk.configuration.getSwitchValueOrNull
import com.android.tools.ndk.sync.NativeWorkspace
import com.android.tools.ndk.sync.NativeWorkspaceModifier
import com.android.tools.ndk.sync.cleanFlags
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import java.io.File
import java.nio.file.Path

class AsfpNativeWorkspaceModifier(
  private val soongRootFolder: Path,
  private var clangC: File,
  private var clangCpp: File,
  private val ccModules: Set<LanguageAwareModuleInfo.CcModuleInfo>,
  private val console: SoongConsoleView
): NativeWorkspaceModifier {
  override fun modify(nativeWorkspace: NativeWorkspace) {
    val flagsCache = mutableMapOf<List<String>, CidrCompilerSwitches>()
    val sourceFilesSeen = mutableSetOf<Path>()
    var flagsCount = 0
    nativeWorkspace.clearConfig()
    fun addSource(
      compiler: File,
      source: File,
      flags: List<String>,
      configuration: String,
    ) {
      // Identical flag lists share one CidrCompilerSwitches instance.
      val switchSet = flagsCache.computeIfAbsent(flags) {
        // Runs only on a cache miss, so this counts distinct flag lists rather than sources.
        flagsCount++
        CidrCompilerSwitches(cleanFlags(flags))
      }
      val target: String? = getSwitchValueOrNull(flags, "-target")
      // The ABI is the text before the first dash of the -target value; for example,
      // aarch64-linux-android gives aarch64, and no -target switch gives an empty ABI.
      val abi = target?.substringBefore("-") ?: ""
      nativeWorkspace.addSource(configuration, abi, source, compiler, soongRootFolder.toFile(), switchSet)
    }
    for (ccModule in ccModules) {
      var overlapCount = 0
      nativeWorkspace.setModule(ccModule.soongModuleInfo.moduleName)
      for (src in ccModule.soongModuleInfo.srcs) {
        val sourcePath = soongRootFolder.resolve(src)
        // A path listed by several modules is registered only under the first module that lists
        // it, so the printed file count is the number of distinct paths.
        if (!sourceFilesSeen.add(sourcePath)) {
          continue
        }
        val tempSource = sourcePath.toFile()
        // Any language kind other than C or C++ aborts the whole modify call with
        // IllegalStateException.
        val (compiler, flags) = when (val languageKind = tempSource.cxxLanguageKindFromFile()) {
          CLanguageKind.C -> clangC to LanguageAwareModuleInfo.CcModuleInfo.getCFlags(ccModule, soongRootFolder)
          CLanguageKind.CPP -> clangCpp to LanguageAwareModuleInfo.CcModuleInfo.getCppFlags(ccModule, soongRootFolder)
          else -> throw IllegalStateException(languageKind.toString())
        }
        addSource(compiler, tempSource, flags, ccModule.soongModuleInfo.moduleName)
      }
    }
    console.print("${sourceFilesSeen.size} C/C++ files found with $flagsCount unique sets of flags.")
  }

  override val module: String
    get() = ""
}
