// Stand-in for the IntelliJ Platform's com.intellij.openapi.module.Module: a named part of a project.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project

interface Module {
  val name: String

  val project: Project
}

/** The module's name, as Java's getter form reads it. */
fun Module.getName(): String = name
