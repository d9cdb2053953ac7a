package com.android.studio.ml.designer.compose.preview

import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import javax.swing.Icon

/** An action that asks the AI assistant: shown only in a project while the assistant is available. */
abstract class AnAiAction(text: String?, description: String? = null, icon: Icon? = null) : AnAction(text, description, icon) {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = e.project != null && StudioBot.getInstance().isAvailable()
  }
}
