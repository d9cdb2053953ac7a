// Stand-in for the IntelliJ Platform's com.intellij.diff.DiffContext: where a diff is shown (its project), with options
// as user data.
package com.intellij.diff

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase

abstract class DiffContext : UserDataHolderBase() {
  abstract val project: Project?
}
