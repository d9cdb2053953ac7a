// Stand-in for the Android plug-in's org.jetbrains.android.facet.AndroidFacetType.
package org.jetbrains.android.facet

import com.intellij.facet.FacetType

class AndroidFacetType : FacetType<AndroidFacetConfiguration>(AndroidFacet.ID, "Android") {
  override fun createDefaultConfiguration() = AndroidFacetConfiguration()
}
