// Stand-in for the IDE's com.android.tools.idea.gradle.project.sync.idea.data.service.AndroidProjectKeys.
package com.android.tools.idea.gradle.project.sync.idea.data.service

import com.android.tools.idea.gradle.project.model.NdkModuleModel
import com.intellij.openapi.externalSystem.model.Key

object AndroidProjectKeys {
  @JvmField
  val NDK_MODEL: Key<NdkModuleModel> = Key.create(NdkModuleModel::class.java, 100)
}
