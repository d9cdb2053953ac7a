/*
 * Builds native debugger settings from the Soong sync state. These are the symbol directories
 * under the product output's `symbols` tree, a source-path map onto the repository root, and
 * startup commands setting search paths. It returns null when the project is unsynced or the
 * context is not an `AsfpApplicationProjectContext`. The path lists are built once per call and
 * captured by the returned object, while the startup commands walk the filesystem each time they
 * are requested.
 */
package com.android.tools.asfp.debug

import com.android.sdklib.devices.Abi
import com.android.tools.asfp.sync.SoongSyncManager
import com.android.tools.idea.projectsystem.ApplicationProjectContext
import com.android.tools.ndk.run.NativeDebuggerAppContext
import com.android.tools.ndk.run.NativeDebuggerAppContextProvider
import com.android.tools.ndk.run.SymbolDir
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import java.io.File

class AsfpNativeDebuggerAppContextProvider(val project: Project) : NativeDebuggerAppContextProvider {
  override fun getNativeDebuggerAppContext(applicationProjectContext: ApplicationProjectContext): NativeDebuggerAppContext? {
    val androidSoongSyncState = SoongSyncManager.getInstance(project).syncState ?: return null

    val androidBuildTop = androidSoongSyncState.asfpConfig.repo
    val productOut = File(androidSoongSyncState.androidProductOut.toString())
    val sysroot = "$productOut/symbols"

    // Only 64-bit library directories are searched.
    val libDir = "lib64"
    val systemSearchDir = "$sysroot/system/$libDir"
    val vendorSearchDir = "$sysroot/vendor/$libDir"

    // Sub directories in system library directory
    val symbolDirs = listOf("", "hw", "ssl/engines", "drm", "egl", "soundfx")
    // Sub directories in vendor library directory
    val vendorDirs = listOf("", "hw", "egl")

    // Ends with nine entries: six system directories followed by three vendor ones.
    val symbolSearchPaths = arrayListOf<String>()

    symbolDirs.forEach {
      symbolSearchPaths += join(systemSearchDir, it)
    }
    vendorDirs.forEach {
      symbolSearchPaths += join(vendorSearchDir, it)
    }

    val asfpContext = applicationProjectContext as? AsfpApplicationProjectContext ?: return null

    return object: NativeDebuggerAppContext {
      override val project: Project
        get() = this@AsfpNativeDebuggerAppContextProvider.project

      override val applicationId: String
        get() = asfpContext.applicationId

      /**
       * The result does not depend on `abis`. The nine library paths are searched without
       * recursion, followed by the whole `symbols` tree with its subdirectories.
       */
      override fun getSymDirs(abis: List<Abi>): List<SymbolDir> =
        symbolSearchPaths.map { SymbolDir.WithoutSubdirectories(File(it)) } + SymbolDir.WithSubdirectories(File(sysroot))

      /**
       * Both the "/b/f/w" key and the empty key point at the repository root.
       */
      override fun getSourceMap(): Map<String, String> = mapOf(
        "/b/f/w" to androidBuildTop,
        "" to androidBuildTop
      )

      override fun getExplicitModuleSymbolMap(abi: Abi): Map<File, File> = mapOf()
      override fun getModulesToVerify() = listOf<Module>()

      override fun getStartupCommands(abi: Abi): Collection<String> {
        val commands = arrayListOf<String>()
        // Every directory under 'symbols' whose name ends with "bin" becomes an exec search path.
        val symbolsDir = File(productOut, "symbols")
        // Both `symbols/system/bin` and `symbols/system/xbin` would match, since only the name's
        // ending is checked. Each match is quoted and joined with spaces.
        val execPaths = symbolsDir.walkTopDown().filter { it.isDirectory && it.name.endsWith("bin") }.joinToString(" ") { "\"${it.absolutePath}\"" }
        // If no directory matches, this setting is given an empty value.
        commands.add("settings set -g target.exec-search-paths $execPaths")
        commands.add("settings set -g target.debug-file-search-paths \"$symbolsDir\"")
        return commands
      }
    }
  }

  /**
   * An empty child gives the base with a trailing slash, e.g. `symbols/system/lib64/`, while "hw"
   * gives `symbols/system/lib64/hw`.
   */
  private fun join(base: String, child: String) = if (child == "") "$base/" else "$base/$child"

}
