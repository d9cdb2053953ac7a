package com.android.tools.ndk.sync

import com.android.tools.idea.gradle.project.model.VariantAbi
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import java.io.File

/** What a sync tells the IDE about one module's native code, module by module ([setModule] first). */
interface NativeWorkspace {
  fun setModule(module: String)

  /** Removes the current module's configurations whose variant and ABI pass [filter]. */
  fun clearConfig(filter: (VariantAbi) -> Boolean)

  /** [source] (relative to [workingDir] or absolute) is compiled by [compilerExe] with [switches] for [variantAbi]. */
  fun addSource(variantAbi: VariantAbi, source: File, compilerExe: File, workingDir: File, switches: CidrCompilerSwitches)

  fun addAdditionalFile(file: File)

  fun addBuildFiles(buildFiles: Iterable<File>)

  fun addExcludeDirs(dirs: Iterable<File>)
}
