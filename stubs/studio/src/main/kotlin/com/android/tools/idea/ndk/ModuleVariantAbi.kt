// Stand-in for the IDE's com.android.tools.idea.ndk.ModuleVariantAbi: a module's variant and ABI.
package com.android.tools.idea.ndk

data class ModuleVariantAbi(val moduleName: String, val variantName: String, val abiName: String)
