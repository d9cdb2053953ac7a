// Stand-in for the IntelliJ Platform's com.intellij.facet.FacetManager: the facets of one module.
package com.intellij.facet

import com.intellij.openapi.module.Module
import java.util.WeakHashMap

class FacetManager private constructor() {
  private val facets = mutableListOf<Facet<*>>()

  val allFacets: Array<Facet<*>>
    get() = synchronized(facets) { facets.toTypedArray() }

  @Suppress("UNCHECKED_CAST")
  fun <F : Facet<*>> getFacetByType(typeId: FacetTypeId<F>): F? = allFacets.firstOrNull { it.typeId == typeId } as F?

  /** Adds [facet], replacing the module's facet of the same kind (as a facet model commit does). */
  fun addFacet(facet: Facet<*>) = synchronized(facets) {
    facets.removeIf { it.typeId == facet.typeId }
    facets += facet
  }

  fun removeAllFacets() = synchronized(facets) { facets.clear() }

  companion object {
    private val managers = WeakHashMap<Module, FacetManager>()

    @JvmStatic
    fun getInstance(module: Module): FacetManager = synchronized(managers) { managers.getOrPut(module) { FacetManager() } }
  }
}
