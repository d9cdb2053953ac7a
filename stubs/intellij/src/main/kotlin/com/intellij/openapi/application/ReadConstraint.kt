// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.ReadConstraint and constrainedReadAction: a
// read action that waits for smart mode and committed documents (this host has neither indexing nor uncommitted PSI).
package com.intellij.openapi.application

import com.intellij.openapi.project.Project

class ReadConstraint private constructor(val name: String) {
  companion object {
    @JvmStatic fun inSmartMode(project: Project): ReadConstraint = ReadConstraint("inSmartMode")
    @JvmStatic fun withDocumentsCommitted(project: Project): ReadConstraint = ReadConstraint("withDocumentsCommitted")
  }
}

/** Runs [action] as a read action once the [constraints] hold (here: at once). */
suspend fun <T> constrainedReadAction(vararg constraints: ReadConstraint, action: () -> T): T = readAction(action)
