// Stand-in for CIDR's com.jetbrains.cidr.lang.workspace.OCCompilerSettings: how one kind of source of a
// configuration is compiled, and the include directories the compiler searches.
package com.jetbrains.cidr.lang.workspace

import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import java.io.File

open class OCCompilerSettings(val languageKind: OCLanguageKind) {
  var compilerKind: OCCompilerKind? = null
    protected set
  var compilerExecutable: File? = null
    protected set
  var compilerWorkingDir: File? = null
    protected set
  open var compilerSwitches: CidrCompilerSwitches? = null

  /** Filled when the compiler is asked (CompilerInfoCache). */
  var headersSearchPaths: List<HeadersSearchPath> = emptyList()
    internal set

  /** The modifiable form that a workspace model hands out. */
  class ModifiableModel(languageKind: OCLanguageKind) : OCCompilerSettings(languageKind) {
    fun setCompiler(kind: OCCompilerKind, executable: File, workingDir: File) {
      compilerKind = kind
      compilerExecutable = executable
      compilerWorkingDir = workingDir
    }
  }
}
