package com.android.tools.ndk.sync

import com.android.tools.idea.gradle.project.model.NdkModuleModel
import com.android.tools.idea.gradle.project.model.V1NdkModel
import com.android.tools.idea.gradle.project.model.VariantAbi

/** The older native model: it carries no compile commands, so only the module's build files are recorded. */
class V1NdkModelBasedNativeWorkspaceModifier(
  private val ndkModuleModel: NdkModuleModel,
  private val v1NdkModel: V1NdkModel,
  private val variantAbisToSync: Collection<VariantAbi>,
) : NativeWorkspaceModifier {
  override fun getModule(): String = ndkModuleModel.moduleName

  override fun modify(nativeWorkspace: NativeWorkspace) {
    nativeWorkspace.clearConfig { it in variantAbisToSync }
    nativeWorkspace.addBuildFiles(v1NdkModel.buildFiles)
  }
}
