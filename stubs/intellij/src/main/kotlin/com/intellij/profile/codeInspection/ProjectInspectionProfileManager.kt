// Stand-in for the IntelliJ Platform's com.intellij.profile.codeInspection.ProjectInspectionProfileManager: the
// project's current inspection profile, with the Java inspections whose settings the plug-ins change.
package com.intellij.profile.codeInspection

import com.intellij.codeInspection.javaDoc.JavadocDeclarationInspection
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicInteger

@Service(Service.Level.PROJECT)
class ProjectInspectionProfileManager(val project: Project) {
  val currentProfile = InspectionProfile(listOf(JavadocDeclarationInspection()))
  /** How often the profile was reported changed. */
  val changes = AtomicInteger()

  fun fireProfileChanged() {
    changes.incrementAndGet()
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): ProjectInspectionProfileManager = project.getService(ProjectInspectionProfileManager::class.java)
  }
}
