// Stand-in for the IntelliJ Platform's com.intellij.vcs.commit.message.SubjectLimitInspection: the commit subject's
// length limit.
package com.intellij.vcs.commit.message

import com.intellij.codeInspection.InspectionProfileEntry

class SubjectLimitInspection : InspectionProfileEntry() {
  @JvmField var RIGHT_MARGIN: Int = 72
}
