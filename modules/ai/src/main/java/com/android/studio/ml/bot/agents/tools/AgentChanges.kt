package com.android.studio.ml.bot.agents.tools

import com.intellij.openapi.vfs.VirtualFile

/** What an agent's refactoring changed. */
class AgentChanges {
  /** A file the agent changed, with its text from before the change (null: the agent created it). */
  data class ChangedFile(val file: VirtualFile, val original: String?)
}
