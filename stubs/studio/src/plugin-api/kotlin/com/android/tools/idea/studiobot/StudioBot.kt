// Stand-in for the IDE's LLM API entry point StudioBot (com.android.tools.idea.studiobot): the application service the
// AI plug-in implements (StudioBotImpl). Built with the plug-in (modules/ai adds this folder), since its ChatService
// names the plug-in's ChatBotEvent.
package com.android.tools.idea.studiobot

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

interface StudioBot {
  /** The longest query, in characters, that may be sent. */
  val MAX_QUERY_CHARS: Int

  fun isAvailable(): Boolean

  fun isContextAllowed(project: Project): Boolean

  fun chat(project: Project): ChatService

  fun aiExcludeService(project: Project): AiExcludeService

  fun model(project: Project, modelType: ModelType = ModelType.CHAT): Model

  companion object {
    @JvmStatic
    fun getInstance(): StudioBot = ApplicationManager.getApplication().getService(StudioBot::class.java)
  }
}
