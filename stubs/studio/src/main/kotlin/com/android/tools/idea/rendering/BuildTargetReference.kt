// Stand-in for the IDE's com.android.tools.idea.rendering.BuildTargetReference: the build target a previewed file is
// rendered from.
package com.android.tools.idea.rendering

import com.intellij.openapi.module.Module

interface BuildTargetReference {
  val module: Module

  val moduleIfNotDisposed: Module?
}
