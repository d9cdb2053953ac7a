// Stand-in for the IntelliJ Platform's com.intellij.facet.FacetType: a kind of facet and its default settings.
package com.intellij.facet

abstract class FacetType<C : FacetConfiguration>(val stringId: String, val presentableName: String) {
  abstract fun createDefaultConfiguration(): C
}
