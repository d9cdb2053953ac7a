// Stand-in for the IntelliJ Platform's com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil.
package com.intellij.openapi.externalSystem.util

import com.intellij.openapi.roots.ProjectModelExternalSource
import org.jetbrains.plugins.gradle.util.GradleConstants

object ExternalSystemApiUtil {
  /** The source that marks model parts as imported by the build system [systemId]. */
  @JvmStatic
  fun toExternalSource(systemId: GradleConstants.ProjectSystemId): ProjectModelExternalSource = ProjectModelExternalSource(systemId.id)
}
