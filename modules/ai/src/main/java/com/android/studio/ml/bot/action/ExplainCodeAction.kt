package com.android.studio.ml.bot.action

import com.android.studio.ml.SmlBundle
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.project.Project

/** Sends the selected code (or the declaration at the caret) to the chat, asking what it does. */
class ExplainCodeAction : EditorChatAction() {
  override fun isSupportedLanguage(project: Project, language: MimeType): Boolean = true

  override fun getQueryPrefix(project: Project, language: MimeType): String =
    SmlBundle.message("sml.studiobot.editor.explainCode.query")
}
