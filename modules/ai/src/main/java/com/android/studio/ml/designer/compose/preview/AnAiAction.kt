package com.android.studio.ml.designer.compose.preview

import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import javax.swing.Icon

/**
 * An action that asks the AI assistant: shown only in a project while the assistant is available (and, when
 * [isVirtualFileRequired], on a file); [actionPerformed] runs [performAiAction].
 */
abstract class AnAiAction(text: String?, description: String? = null, icon: Icon? = null) : AnAction(text, description, icon) {
  /** Whether the action needs a file in the event's context to show. */
  open fun isVirtualFileRequired(): Boolean = false

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.project != null && StudioBot.getInstance().isAvailable() &&
      (!isVirtualFileRequired() || e.getData(CommonDataKeys.VIRTUAL_FILE) != null)
  }

  override fun actionPerformed(e: AnActionEvent) = performAiAction(e)

  open fun performAiAction(e: AnActionEvent) {}
}
