// Stand-in for the Gradle plug-in's org.jetbrains.plugins.gradle.util.GradleConstants.
package org.jetbrains.plugins.gradle.util

object GradleConstants {
  data class ProjectSystemId(val id: String)

  @JvmField
  val SYSTEM_ID = ProjectSystemId("GRADLE")
}
