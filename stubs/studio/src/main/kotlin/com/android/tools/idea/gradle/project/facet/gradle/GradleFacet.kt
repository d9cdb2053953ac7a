// Stand-in for the IDE's GradleFacet: marks a module imported from a Gradle project and holds its Gradle model.
package com.android.tools.idea.gradle.project.facet.gradle

import com.android.tools.idea.gradle.project.model.GradleModuleModel
import com.intellij.facet.Facet
import com.intellij.facet.FacetConfiguration
import com.intellij.facet.FacetManager
import com.intellij.facet.FacetTypeId
import com.intellij.openapi.module.Module
import org.jdom.Element

class GradleFacet(module: Module, var gradleModuleModel: GradleModuleModel?) :
  Facet<GradleFacet.Configuration>(TYPE_ID, module, "Gradle", Configuration()) {
  class Configuration : FacetConfiguration {
    override fun readExternal(element: Element) {}

    override fun writeExternal(element: Element) {}
  }

  companion object {
    private val TYPE_ID = FacetTypeId<GradleFacet>("android-gradle")

    @JvmStatic fun getFacetTypeId(): FacetTypeId<GradleFacet> = TYPE_ID

    @JvmStatic fun getInstance(module: Module): GradleFacet? = FacetManager.getInstance(module).getFacetByType(TYPE_ID)
  }
}
