// Stand-in for the IDE's GradleAndroidModel: the Android model a Gradle sync read for a module, its variants and the
// selected one, and its source providers (the src/<source set> folders). A source set module has its holder module's
// model.
package com.android.tools.idea.gradle.project.model

import com.android.tools.idea.gradle.model.IdeAndroidProject
import com.android.tools.idea.gradle.model.IdeAndroidProjectType
import com.android.tools.idea.gradle.model.IdeProjectPath
import com.android.tools.idea.gradle.model.IdeSourceProvider
import com.android.tools.idea.gradle.model.IdeVariantCore
import com.android.tools.idea.projectsystem.CommonTestType
import java.io.File
import com.intellij.openapi.module.Module
import java.util.WeakHashMap

class GradleAndroidModel(
  val moduleName: String,
  val variants: List<IdeVariantCore>,
  val selectedVariantName: String,
  gradlePath: String = ":",
  /** The Gradle project's folder, whose src/<source set> folders are the source providers. */
  private val projectDir: File? = null,
  projectType: IdeAndroidProjectType = IdeAndroidProjectType.PROJECT_TYPE_APP,
) {
  val selectedVariantCore: IdeVariantCore
    get() = variants.first { it.name == selectedVariantName }

  val androidProject = IdeAndroidProject(IdeProjectPath(gradlePath), projectType)

  /** The main source set's and the selected build type's. */
  val activeSourceProviders: List<IdeSourceProvider>
    get() = providers("main", selectedVariantName)

  val hostTestSourceProviders: Map<CommonTestType.HostTest, List<IdeSourceProvider>>
    get() = mapOf(CommonTestType.HostTest.UNIT_TEST to providers("test", "test" + selectedVariantName.replaceFirstChar { it.uppercase() }))

  val deviceTestSourceProviders: Map<CommonTestType.DeviceTest, List<IdeSourceProvider>>
    get() = mapOf(CommonTestType.DeviceTest.ANDROID_TEST to providers("androidTest"))

  val testFixturesSourceProviders: List<IdeSourceProvider>
    get() = providers("testFixtures")

  private fun providers(vararg names: String): List<IdeSourceProvider> =
    projectDir?.let { dir -> names.map { IdeSourceProvider(it, File(dir, "src/$it")) } }.orEmpty()

  companion object {
    private val models = WeakHashMap<Module, GradleAndroidModel>()

    @JvmStatic fun get(module: Module): GradleAndroidModel? = synchronized(models) { models[module] }

    /** Sets (or with null, removes) [module]'s model; the Gradle sync does this. */
    @JvmStatic fun set(module: Module, model: GradleAndroidModel?) = synchronized(models) {
      if (model == null) models.remove(module) else models[module] = model
    }
  }
}
