// Stand-in for the IDE's com.android.tools.idea.model.AndroidModel: an Android module's build model (ids, SDK
// versions, desugaring).
package com.android.tools.idea.model

import com.android.sdklib.AndroidVersion
import com.android.tools.lint.detector.api.Desugaring

interface AndroidModel {
  val applicationId: String
  val allApplicationIds: Set<String>
  val minSdkVersion: AndroidVersion?
  val runtimeMinSdkVersion: AndroidVersion?
  val targetSdkVersion: AndroidVersion?
  val isDebuggable: Boolean
  val desugaring: Set<Desugaring>

  fun overridesManifestPackage(): Boolean

  companion object {
    /** The Android model of [module], as its module system gives it. */
    @JvmStatic fun get(module: com.intellij.openapi.module.Module): AndroidModel? =
      com.android.tools.idea.projectsystem.ProjectSystemUtil.getModuleSystem(module).getAndroidModel()
  }
}
