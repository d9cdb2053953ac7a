// Stand-in for the IntelliJ Platform's com.intellij.openapi.components.IProjectStore.
package com.intellij.openapi.components

import java.nio.file.Path

/** Where a project keeps its settings. */
interface IProjectStore {
  val projectBasePath: Path
}
