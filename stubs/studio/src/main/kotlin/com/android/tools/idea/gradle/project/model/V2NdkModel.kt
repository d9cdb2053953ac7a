// Stand-in for the IDE's com.android.tools.idea.gradle.project.model.V2NdkModel: for each variant and ABI, the
// compile-commands file Gradle wrote.
package com.android.tools.idea.gradle.project.model

import java.io.File

data class V2NdkModel(val buildFiles: Collection<File>, val abiByVariantAbi: Map<VariantAbi, NativeAbi>) : NdkModel {
  /** One variant and ABI: its compile commands (compile_commands.json or .json.bin) and an optional list of other files. */
  data class NativeAbi(val sourceFlagsFile: File, val additionalProjectFilesIndexFile: File? = null)
}
