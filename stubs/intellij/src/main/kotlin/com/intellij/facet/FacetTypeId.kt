// Stand-in for the IntelliJ Platform's com.intellij.facet.FacetTypeId: names a kind of facet.
package com.intellij.facet

class FacetTypeId<F : Facet<*>>(private val id: String) {
  override fun toString() = id
}
