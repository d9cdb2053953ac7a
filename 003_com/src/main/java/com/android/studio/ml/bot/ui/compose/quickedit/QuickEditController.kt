package com.android.studio.ml.bot.ui.compose.quickedit

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

import kotlinx.coroutines.CoroutineScope

/**
 * The controller for the quick edit flow.
 *
 * @param project the project that is active.
 * @param editor the editor in which this quick edit flow is triggered from.
 * @param scope the coroutine scope for the quick edit flow.
 * @param onClose callback invoked when the quick edit is closed.
 */
internal class QuickEditController(
  val project: Project,
  val editor: Editor,
  val scope: CoroutineScope,
  val onClose: () -> Unit
) {
  /** Closes the quick edit flow by invoking [onClose]. */
  fun cancel() {
    // Each call invokes onClose again; scope is not cancelled here and stays with whoever created
    // it.
    onClose()
  }
}
