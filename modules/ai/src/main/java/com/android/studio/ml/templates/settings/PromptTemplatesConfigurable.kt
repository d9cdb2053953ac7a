package com.android.studio.ml.templates.settings

import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project

/** The prompt library: the prompts the user saved from the chat (kept while the IDE runs), and its settings page. */
class PromptTemplatesConfigurable {
  companion object {
    const val DISPLAY_NAME = "Prompt Library"

    /** The saved prompts, oldest first. */
    val prompts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** Saves [prompt] in the library and opens the library's settings page (when the host has one) to edit it. */
    fun addPromptAndOpenForEdit(project: Project, prompt: String) {
      prompts += prompt
      ShowSettingsUtil.getInstance().showSettingsDialog(project, DISPLAY_NAME)
    }
  }
}
