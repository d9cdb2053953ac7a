package com.android.studio.ml.bot.ui.compose

import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The chat window's debugging switches (application service): tool calls show their debug details with `-Dstudiobot.debug.tool.calls=true`. */
class StudioBotDebugFlags {
  private val toolCallDebugInfo = MutableStateFlow(System.getProperty("studiobot.debug.tool.calls").toBoolean())

  @Suppress("UNUSED_PARAMETER")
  fun showToolCallDebugInfo(scope: CoroutineScope): StateFlow<Boolean> = toolCallDebugInfo

  companion object {
    fun getInstance(): StudioBotDebugFlags = ApplicationManager.getApplication().getService(StudioBotDebugFlags::class.java)
  }
}
