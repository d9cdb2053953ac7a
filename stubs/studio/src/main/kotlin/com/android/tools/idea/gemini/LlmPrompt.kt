// Stand-in for the IDE's com.android.tools.idea.gemini.LlmPrompt: the messages of a prompt that the IDE's features hand
// to the AI plug-in, each with its role and the files its text was taken from.
package com.android.tools.idea.gemini

import com.intellij.openapi.vfs.VirtualFile

data class LlmPrompt(val messages: List<Message>) {
  enum class Role { SYSTEM, USER, MODEL }

  data class Message(val role: Role, val text: String, val filesUsed: Collection<VirtualFile> = emptyList())
}
