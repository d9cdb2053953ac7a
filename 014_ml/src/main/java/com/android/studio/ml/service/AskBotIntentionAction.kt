/*
 * Sends an IDE error description to StudioBot's chat as an intention action. isAvailable offers it
 * only when the StudioBot service is available and the editor is not owned by an EditorTextField.
 * invoke puts the description into a bundled query and stages it in the project's chat with the
 * IDE_ERROR entry point.
 */
package com.android.studio.ml.service

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.SmlBundle
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.ui.EditorTextField
import org.jetbrains.annotations.VisibleForTesting

/**
 * [IntentionAction] to ask StudioBot about an IDE error with the given [description].
 */
@VisibleForTesting
internal class AskBotIntentionAction(val description: String) : IntentionAction {
  override fun getText() = SmlBundle.message("sml.studiobot.ask.generic.text")

  /**
   * The family name reuses the display text, so every instance falls under one family.
   */
  override fun getFamilyName() = text

  override fun isAvailable(project: Project, editor: Editor, file: PsiFile) =
      service<StudioBot>().isAvailable() &&
          // Not offered in editors that are managed by an EditorTextField.
          !EditorTextField.managesEditor(editor)

  override fun invoke(project: Project, editor: Editor, file: PsiFile) {
    val query = SmlBundle.message("sml.studiobot.ask.errorMessageQuery", description)
    service<StudioBot>().chat(project).stageChatQuery(query, ChatBotEvent.EntryPoint.IDE_ERROR)
  }

  /**
   * Returns false so the platform does not wrap invoke in a write action.
   */
  override fun startInWriteAction(): Boolean {
    return false
  }
}
