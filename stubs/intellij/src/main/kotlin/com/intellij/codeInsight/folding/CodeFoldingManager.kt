// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.folding.CodeFoldingManager: this host computes no folds
// from the code, so there is nothing to update.
package com.intellij.codeInsight.folding

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

class CodeFoldingManager private constructor() {
  fun scheduleAsyncFoldingUpdate(editor: Editor) {}

  companion object {
    private val instance = CodeFoldingManager()

    @JvmStatic fun getInstance(project: Project): CodeFoldingManager = instance
  }
}
