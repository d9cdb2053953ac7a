// Stand-in for the IntelliJ Platform's com.intellij.vcs.commit.message.SubjectBodySeparationInspection: a blank line
// between a commit message's subject and body.
package com.intellij.vcs.commit.message

import com.intellij.codeInspection.InspectionProfileEntry

class SubjectBodySeparationInspection : InspectionProfileEntry()
