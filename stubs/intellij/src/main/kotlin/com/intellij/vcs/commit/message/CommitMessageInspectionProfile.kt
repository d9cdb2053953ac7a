// Stand-in for the IntelliJ Platform's com.intellij.vcs.commit.message.CommitMessageInspectionProfile: the project's
// commit message inspections.
package com.intellij.vcs.commit.message

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.profile.codeInspection.InspectionProfile

/**
 * Holds just two inspections, fewer than the platform's commit message profile has.
 */
@Service(Service.Level.PROJECT)
class CommitMessageInspectionProfile(val project: Project) :
  InspectionProfile(listOf(SubjectBodySeparationInspection(), SubjectLimitInspection())) {
  companion object {
    @JvmStatic fun getInstance(project: Project): CommitMessageInspectionProfile = project.getService(CommitMessageInspectionProfile::class.java)
  }
}
