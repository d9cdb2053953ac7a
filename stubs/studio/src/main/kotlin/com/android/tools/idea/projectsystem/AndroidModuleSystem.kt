// Stand-in for the IDE's com.android.tools.idea.projectsystem.AndroidModuleSystem: what the build system knows of one
// module (its package, resources, dependencies, scopes and manifest overrides).
package com.android.tools.idea.projectsystem

import com.android.ide.common.util.PathString
import com.android.projectmodel.ExternalAndroidLibrary
import com.android.tools.idea.model.AndroidModel
import com.android.tools.module.ModuleDependencies
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope
import java.util.EnumSet

interface AndroidModuleSystem {
  val module: Module
  val submodules: Collection<Module>
  val moduleClassFileFinder: ClassFileFinder
  val moduleDependencies: ModuleDependencies
  val supportsAndroidResources: Boolean
  val isRClassTransitive: Boolean
  val isViewBindingEnabled: Boolean
  val isDataBindingEnabled: Boolean
  val applicationRClassConstantIds: Boolean
  val usesCompose: Boolean
  val isProductionAndroidModule: Boolean

  fun createModuleClassFileFinder(scopes: EnumSet<ScopeType>): ClassFileFinder

  fun getAndroidModel(): AndroidModel?

  fun getProductionAndroidModule(): Module?

  fun getPackageName(): String?

  fun getResourceModuleDependencies(): List<Module>

  fun getDirectResourceModuleDependents(): List<Module>

  fun getAndroidLibraryDependencies(scope: DependencyScopeType): Collection<ExternalAndroidLibrary>

  fun getModuleTemplates(targetDirectory: VirtualFile?): List<NamedModuleTemplate>

  fun getOrCreateSampleDataDirectory(): PathString?

  fun getSampleDataDirectory(): PathString?

  fun getResolveScope(scopeType: ScopeType): GlobalSearchScope

  fun getManifestOverrides(): ManifestOverrides
}
