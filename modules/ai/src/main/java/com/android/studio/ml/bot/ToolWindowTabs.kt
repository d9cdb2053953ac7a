package com.android.studio.ml.bot

import com.intellij.openapi.wm.ToolWindow

/** The mode of the tool window's selected tab; an untabbed or unknown content is the chat. */
fun getCurrentSelectedResponseMode(toolWindow: ToolWindow): ResponseMode {
  val selectedTabName = toolWindow.contentManager.selectedContent?.displayName
  return ResponseMode.entries.firstOrNull { it.displayName == selectedTabName } ?: ResponseMode.Chat
}
