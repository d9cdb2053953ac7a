// Stand-in for the IDE's GradleAndroidModel: the Android model a Gradle sync read for a module, its variants and the
// selected one. A source set module has its holder module's model.
package com.android.tools.idea.gradle.project.model

import com.android.tools.idea.gradle.model.IdeVariantCore
import com.intellij.openapi.module.Module
import java.util.WeakHashMap

class GradleAndroidModel(val moduleName: String, val variants: List<IdeVariantCore>, val selectedVariantName: String) {
  val selectedVariantCore: IdeVariantCore
    get() = variants.first { it.name == selectedVariantName }

  companion object {
    private val models = WeakHashMap<Module, GradleAndroidModel>()

    @JvmStatic fun get(module: Module): GradleAndroidModel? = synchronized(models) { models[module] }

    /** Sets (or with null, removes) [module]'s model; the Gradle sync does this. */
    @JvmStatic fun set(module: Module, model: GradleAndroidModel?) = synchronized(models) {
      if (model == null) models.remove(module) else models[module] = model
    }
  }
}
