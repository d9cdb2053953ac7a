package com.google.tools.intellij.aiplugin.analytics

/** What usage tracking records about a chat answer (kept as the answer's SmlMetadata.backendSpecificData). */
data class ChatMetadata(
  val projectId: String,
  val traceId: String,
  val intentMetadataLabel: String?,
  val isCodeResponse: Boolean,
  val citationCount: Int,
  val isStreamingChat: Boolean,
  val diffCodeBlocks: Int,
  val workspaceChanges: Int,
  val mentionedRemoteRepositoriesCount: Int?,
  val candidateRemoteRepositoriesCount: Int?,
)
