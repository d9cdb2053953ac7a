// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.daemon.impl.IntentionMenuContributor: an
// `intentionMenuContributor` extension adds intention actions to the Alt+Enter list at the caret's offset (here into a
// plain list of the actions).
package com.intellij.codeInsight.daemon.impl

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

interface IntentionMenuContributor {
  fun collectActions(hostEditor: Editor, hostFile: PsiFile, intentions: MutableList<IntentionAction>, passIdToShowIntentionsFor: Int, offset: Int)
}
