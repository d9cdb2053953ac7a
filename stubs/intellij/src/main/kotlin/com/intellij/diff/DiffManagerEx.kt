// Stand-in for the IntelliJ Platform's com.intellij.diff.DiffManagerEx: shows a chain of diff requests in a diff editor
// tab of the project (its viewers and the chain's context actions); without a project, each request in the host's diff
// window, with the chain's context actions (a group's actions one by one) unless it has its own.
package com.intellij.diff

import com.intellij.diff.chains.SimpleDiffRequestChain
import com.intellij.diff.util.DiffUserDataKeysEx
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.project.Project

class DiffManagerEx private constructor() {
  fun showDiffBuiltin(project: Project?, chain: SimpleDiffRequestChain, hints: DiffDialogHints) {
    if (project != null) {
      val title = chain.requests.firstOrNull()?.title ?: "Diff"
      return com.intellij.diff.editor.DiffEditorTabFilesManager.getInstance(project)
        .showDiffFile(com.intellij.diff.editor.ChainDiffVirtualFile(chain, title), true)
    }
    val chainActions = chain.getUserData(DiffUserDataKeysEx.CONTEXT_ACTIONS)?.flatMap { (it as? ActionGroup)?.getChildren(null)?.toList() ?: listOf(it) }
    for (request in chain.requests) {
      if (request.getUserData(DiffUserDataKeysEx.CONTEXT_ACTIONS) == null && chainActions != null) {
        request.putUserData(DiffUserDataKeysEx.CONTEXT_ACTIONS, chainActions)
      }
      DiffManager.getInstance().showDiff(project, request)
    }
  }

  companion object {
    private val instance = DiffManagerEx()

    @JvmStatic fun getInstance(): DiffManagerEx = instance
  }
}
