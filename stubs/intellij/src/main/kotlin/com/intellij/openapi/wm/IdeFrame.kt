// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.IdeFrame: a window of the IDE, with its project.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project

interface IdeFrame {
  val project: Project?
}
