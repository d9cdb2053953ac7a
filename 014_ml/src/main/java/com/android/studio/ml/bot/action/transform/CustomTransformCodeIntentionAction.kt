package com.android.studio.ml.bot.action.transform

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.mimetype.getLanguage
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/** Min number of lines selected in order for the intention action to be available. */
private const val MIN_LINES = 3

/**
 * Intention action to transform selected code according to user instructions. See [CustomTransformAction] for more
 * details.
 */
class CustomTransformCodeIntentionAction : IntentionAction {
  override fun getText() = SmlBundle.getMessage("action.sml.studiobot.custom.transform.intention.text")

  override fun getFamilyName() = text

  /**
   * invoke only forwards to CustomTransformAction, so it must not run inside a write action.
   */
  override fun startInWriteAction() = false

  override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean {
    if (editor == null) return false

    // Null is checked first so the !! on the next line cannot throw.
    if (getLanguage(editor) == null) return false
    if (!ModelProvider.activeModelProvider().transformService.supportsLanguage(getLanguage(editor)!!)) return false

    if (!editor.selectionModel.hasSelection()) return false

    if (!service<StudioBot>().isAvailable()) {
      return false
    }

    // Check to see if disabled via settings or entitlement checking.
    if (!CustomTransformAction.isVisible(editor) || !CustomTransformAction.isEnabled(project, editor.virtualFile!!)) {
      return false
    }

    // Selection must be at least MIN_LINES lines.
    val caret = editor.caretModel.currentCaret
    val content = editor.document.immutableCharSequence
    val start = caret.selectionStart
    // Clamped to the document length so the content[...] lookups below stay in range.
    val end = caret.selectionEnd.coerceAtMost(content.length).let {
      // Ignore trailing line breaks so that the empty line after them isn't counted as a selected line.
      var external = it
      // For example, a selection "a\nb\nc\n\n" is trimmed back to end after 'c'. The two remaining
      // line breaks are enough for three lines.
      while (external > start && content[external - 1] == '\n') {
        external--
      }
      external
    }

    // MIN_LINES lines are separated by MIN_LINES - 1 line breaks.
    var lines = MIN_LINES - 1
    // Returns as soon as the second line break is seen. A selection "a\nb" has only one and is
    // rejected.
    for (i in start until end) {
      if (content[i] == '\n') {
        lines--
        if (lines == 0) return true
      }
    }

    return false
  }

  override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
    if (editor == null) return
    // Runs CustomTransformAction through a synthetic action event.
    val transformAction = CustomTransformAction()
    val event = createEvent(project, editor)
    // update must run first. actionPerformed only runs if update left the presentation enabled.
    transformAction.update(event)
    if (event.presentation.isEnabled) {
      transformAction.actionPerformed(event)
    }
  }

  private fun createEvent(project: Project, editor: Editor): AnActionEvent {
    // editor is passed as a FileEditor only if it implements that interface, otherwise null.
    val dataContext = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.EDITOR, editor).build()
    return AnActionEvent.createFromDataContext("unknown", null, dataContext)
  }
}
