/*
 * The result of a merge: the module path and the merged file, with that file exposed as its only
 * generated output.
 */
package com.android.tools.lightbuild.android.manifest

import com.android.tools.lightbuild.internal.api.skyframe.GeneratedOutputsValue
import java.io.File

data class ManifestMergerValue(
    val modulePath: String,
    val mergedManifestFile: File
) : GeneratedOutputsValue {
    override val generatedFiles: List<File>
        get() = listOf(mergedManifestFile)
}
