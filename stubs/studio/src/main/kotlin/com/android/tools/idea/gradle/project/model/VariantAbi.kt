// Stand-in for the IDE's com.android.tools.idea.gradle.project.model.VariantAbi: a build variant and an ABI.
package com.android.tools.idea.gradle.project.model

data class VariantAbi(val variant: String, val abi: String) {
  val displayName: String
    get() = "$variant-$abi"
}
