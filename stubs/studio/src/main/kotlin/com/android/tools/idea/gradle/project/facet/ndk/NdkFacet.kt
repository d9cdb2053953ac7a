// Stand-in for the IDE's com.android.tools.idea.gradle.project.facet.ndk.NdkFacet: a module's chosen native variant
// and ABI, when the user chose one.
package com.android.tools.idea.gradle.project.facet.ndk

import com.android.tools.idea.gradle.project.model.VariantAbi
import com.intellij.openapi.module.Module
import java.util.WeakHashMap

class NdkFacet private constructor(val module: Module) {
  var selectedVariantAbi: VariantAbi? = null

  companion object {
    private val facets = WeakHashMap<Module, NdkFacet>()

    @JvmStatic
    fun getInstance(module: Module): NdkFacet? = synchronized(facets) { facets[module] }

    /** Adds the facet to [module]. */
    @JvmStatic
    fun create(module: Module): NdkFacet = synchronized(facets) { facets.getOrPut(module) { NdkFacet(module) } }
  }
}
