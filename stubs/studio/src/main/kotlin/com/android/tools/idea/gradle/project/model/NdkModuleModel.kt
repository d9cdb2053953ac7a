// Stand-in for the IDE's com.android.tools.idea.gradle.project.model.NdkModuleModel: a module's imported native model.
package com.android.tools.idea.gradle.project.model

import com.intellij.openapi.module.Module
import java.io.File
import java.util.WeakHashMap

data class NdkModuleModel(
  val moduleName: String,
  val rootDirPath: File,
  val ndkModel: NdkModel,
  val defaultVariantAbi: VariantAbi?,
  val buildSystems: Collection<String> = listOf("cmake"),
) {
  companion object {
    private val models = WeakHashMap<Module, NdkModuleModel>()

    /** The model imported for [module], if any. */
    @JvmStatic
    fun get(module: Module): NdkModuleModel? = synchronized(models) { models[module] }

    @JvmStatic
    fun set(module: Module, model: NdkModuleModel) = synchronized(models) { models[module] = model }
  }
}
