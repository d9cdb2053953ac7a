// Stand-in for the Android plug-in's org.jetbrains.android.facet.AndroidFacet: the Android facet of a module, present
// when the module's workspace entity holds an "android" facet.
package org.jetbrains.android.facet

import com.intellij.openapi.module.Module
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.FacetEntity
import com.intellij.platform.workspace.jps.entities.ModuleEntity

class AndroidFacet(val module: Module) : com.intellij.openapi.util.UserDataHolderBase() {
  /** One facet per module: facets of the same module are equal. */
  override fun equals(other: Any?) = other is AndroidFacet && other.module == module

  override fun hashCode() = module.hashCode()

  companion object {
    const val ID = "android"
    private val type = AndroidFacetType()

    @JvmStatic fun getFacetType(): AndroidFacetType = type

    @JvmStatic fun getInstance(module: Module): AndroidFacet? =
      WorkspaceModel.getInstance(module.project).currentSnapshot.entities(ModuleEntity::class.java)
        .firstOrNull { it.name == module.name }
        ?.moduleSettings?.any { it is FacetEntity && it.typeId.name == ID }
        ?.takeIf { it }?.let { AndroidFacet(module) }
  }
}
