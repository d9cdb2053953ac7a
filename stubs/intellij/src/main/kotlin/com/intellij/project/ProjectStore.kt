// Stand-in for the IntelliJ Platform's com.intellij.project.stateStore: a project's component store.
package com.intellij.project

import com.intellij.openapi.components.IProjectStore
import com.intellij.openapi.project.Project
import java.nio.file.Path

/** The store of [this] project: its folder is the project's base path. */
val Project.stateStore: IProjectStore
  get() = object : IProjectStore {
    override val projectBasePath: Path = Path.of(basePath!!)
  }
