/*
 * Turns imported NDK module models into native workspace changes during project sync. Each model
 * is matched to its IDE module and gets one ABI, the facet's selection or else the model's
 * default, then is wrapped in a V1- or V2-specific modifier. All modifiers go into one queued
 * modification task. Modules with no IDE module or no ABI are skipped.
 */
package com.android.tools.ndk.sync

import com.android.tools.idea.gradle.project.model.NdkModuleModel
import com.android.tools.idea.gradle.project.model.V1NdkModel
import com.android.tools.idea.gradle.project.model.V2NdkModel
import com.android.tools.idea.gradle.project.sync.idea.data.service.AndroidProjectKeys
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.Key
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.externalSystem.service.project.manage.AbstractProjectDataService
import com.intellij.openapi.externalSystem.util.Order
import com.intellij.openapi.project.Project
import com.android.tools.idea.gradle.project.facet.ndk.NdkFacet

@Order(1100)
class NativeDataService : AbstractProjectDataService<NdkModuleModel, Unit>() {
  override fun getTargetDataKey(): Key<NdkModuleModel> {
    return AndroidProjectKeys.NDK_MODEL
  }

  override fun importData(
    toImport: Collection<DataNode<NdkModuleModel>>,
    projectData: ProjectData?,
    project: Project,
    modelsProvider: IdeModifiableModelsProvider
  ) {
      val ndkModuleModels = toImport.map { it.data }
      val modifiers: List<NativeWorkspaceModifier> = ndkModuleModels.mapNotNull {
          // Use the ABI selected in the facet, falling back to the model's default.
          val ideModule = modelsProvider.findIdeModule(it.moduleName) ?: return@mapNotNull null
          // The facet's choice wins over defaultVariantAbi; if both are null, the module gets no
          // modifier.
          val selectedVariantAbi =
              NdkFacet.getInstance(ideModule)?.selectedVariantAbi ?: it.defaultVariantAbi ?: return@mapNotNull null

          val selectedAbis = listOf(selectedVariantAbi)

          // This `when` has no else branch, so a new model subtype would need its own branch here.
          return@mapNotNull when (val ndkModel = it.ndkModel) {
              is V1NdkModel -> V1NdkModelBasedNativeWorkspaceModifier(it, ndkModel, selectedAbis)
              is V2NdkModel -> V2NdkModelBasedNativeWorkspaceModifier(it, ndkModel, selectedAbis)
          }
    }

    // The task is queued even when every module was skipped and the list is empty.
    NativeWorkspaceModificationTask(project, modelsProvider, modifiers).queue()
  }
}
