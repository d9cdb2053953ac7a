package com.android.studio.ml

import com.android.studio.ml.bot.parse.DependencyInfo
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

/**
 * What the Android plug-in of the IDE does for the assistant (add dependencies, manifest fragments and resources to a
 * module). The Android plug-in registers it as the `com.android.sml.androidPluginServices` extension; without it (an
 * IDE with no Android support) [current] is null and the actions that need it do nothing.
 */
interface AndroidPluginServices {
  fun addDependencies(module: Module, dependencies: List<DependencyInfo>)

  /** The main manifest of [module], if it has one. */
  fun getPrimaryManifest(module: Module): PsiFile?

  fun addManifestFragment(project: Project, manifest: PsiFile, fragment: String)

  /**
   * Writes [text] (a resource file) into the project's resources, merging with an existing file if [merge]; the file
   * written, null if none was.
   */
  fun addResourceFile(project: Project, text: String, merge: Boolean): VirtualFile?

  /** The project's modules that hold Android content (apps and libraries). */
  fun getContentModules(project: Project): Collection<Module>

  /** The Android package (namespace) of [module], null if it has none. */
  fun getPackage(module: Module): String?

  /** The module of [module]'s instrumentation tests, if any. */
  fun getInstrumentationModule(module: Module): Module?

  /** The module of [module]'s unit tests, if any. */
  fun getUnitTestModule(module: Module): Module?

  /** The resource folder type (layout, menu, ...) of [file]'s folder, null if it is no resource. */
  fun getResourceFolderType(file: VirtualFile): String?

  /** The resource folder type (layout, menu, ...) that XML text [xml] belongs in, null if none. */
  fun getResourceFolderType(xml: String): String?

  companion object {
    val EP_NAME: ExtensionPointName<AndroidPluginServices> =
      ExtensionPointName.create("com.android.sml.androidPluginServices")

    fun current(): AndroidPluginServices? = EP_NAME.extensionList.firstOrNull()
  }
}
