package com.google.aiplugin.agents.planning.editor.prototype

/** How a comment on an artifact was handled. */
enum class CommentStatus {
  SUCCESS,
}
