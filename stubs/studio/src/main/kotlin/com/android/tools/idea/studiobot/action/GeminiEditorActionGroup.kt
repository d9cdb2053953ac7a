// Stand-in for the IDE's editor "Gemini" action group (com.android.tools.idea.studiobot.action): the editor pop-up group
// the AI editor actions sit in, and the checks they share: shown with a project and an editor, allowed unless the
// editor's file is kept from the model by .aiexclude.
package com.android.tools.idea.studiobot.action

import com.android.tools.idea.studiobot.AiExcludeService
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DefaultActionGroup

open class GeminiEditorActionGroup : DefaultActionGroup("Gemini", true) {
  companion object {
    /** Whether the event's file may be sent to the model (no file, or no exclusion service, allows it). */
    @JvmStatic
    fun isActionAllowedByAiExclude(e: AnActionEvent): Boolean {
      val project = e.project ?: return false
      val file = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return true
      val service = runCatching { AiExcludeService.getInstance(project) }.getOrNull() ?: return true
      return !service.isFileExcluded(file)
    }

    /** Whether the group shows: there is a project and an editor. */
    @JvmStatic
    fun isEditorActionGroupVisible(e: AnActionEvent): Boolean = e.project != null && e.getData(CommonDataKeys.EDITOR) != null
  }
}
