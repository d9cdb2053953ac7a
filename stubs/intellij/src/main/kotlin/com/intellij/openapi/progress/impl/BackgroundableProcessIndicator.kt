// Stand-in for the IntelliJ Platform's com.intellij.openapi.progress.impl.BackgroundableProcessIndicator: the
// indicator of a project's background task, titled [title] (this host draws no progress bar).
package com.intellij.openapi.progress.impl

import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.Project

class BackgroundableProcessIndicator(
  val project: Project?,
  val title: String,
  val cancelText: String?,
  val backgroundStopTooltip: String?,
  val cancellable: Boolean,
) : EmptyProgressIndicator() {
  init {
    text = title
  }
}
