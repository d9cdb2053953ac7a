/*
 * Turns the NDK models found during project data import into native workspace modifiers, one per
 * model, and applies them together. A model is skipped when its module cannot be found in the IDE
 * or when no ABI can be chosen for it. The model's version decides which modifier kind is built.
 * All surviving modifiers go into a single modification task that is queued once per import call.
 */
package com.android.tools.ndk.sync

import com.android.tools.idea.gradle.project.facet.ndk.NdkFacet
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
import com.jetbrains.cidr.lang.OCLanguageUtilsBase

@Order(1100)
class NativeDataService : AbstractProjectDataService<NdkModuleModel, Unit>() {
  override fun getTargetDataKey(): Key<NdkModuleModel> = AndroidProjectKeys.NDK_MODEL

  override fun importData(toImport: MutableCollection<out DataNode<NdkModuleModel>>,
                          projectData: ProjectData?,
                          project: Project,
                          modelsProvider: IdeModifiableModelsProvider) {
    // Returns before any node is read, so nothing is queued for a project with C++ support
    // disabled.
    if (OCLanguageUtilsBase.isCppSupportDisabled(project)) return

    val allNdkModels = toImport.map { it.data }
    val nativeWorkspaceModifiers = mutableListOf<NativeWorkspaceModifier>()

    for (ndkModel in allNdkModels) {
      // A model whose module name has no matching IDE module produces no modifier and is silently
      // skipped.
      val module = modelsProvider.findIdeModule(ndkModel.moduleName)
      val nativeWorkspaceModifier = if (module == null) {
        null
      } else {
        // Prefer the ABI selected in the facet, then the model's default ABI.
        val activeAbi = NdkFacet.getInstance(module)?.selectedVariantAbi ?: ndkModel.defaultVariantAbi
        // When the facet has no selected ABI and the model has no default ABI either, the model is
        // dropped.
        if (activeAbi == null) {
          null
        } else {
          // Each modifier is given a one-element list holding only the active ABI, so other ABIs
          // of the module are not modelled.
          when (val model = ndkModel.ndkModel) {
            is V1NdkModel -> {
              V1NdkModelBasedNativeWorkspaceModifier(ndkModel, model, listOf(activeAbi))
            }
            is V2NdkModel -> {
              V2NdkModelBasedNativeWorkspaceModifier(ndkModel, model, listOf(activeAbi))
            }
          }
        }
      }
      if (nativeWorkspaceModifier != null) {
        nativeWorkspaceModifiers.add(nativeWorkspaceModifier)
      }
    }

    // Avoids creating a task when every model was skipped; otherwise one task covers all modules
    // at once.
    if (nativeWorkspaceModifiers.isEmpty()) return
    val task = NativeWorkspaceModificationTask(project, modelsProvider, nativeWorkspaceModifiers)
    task.queue()
  }
}
