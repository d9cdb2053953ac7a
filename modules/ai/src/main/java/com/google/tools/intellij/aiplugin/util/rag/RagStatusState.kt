package com.google.tools.intellij.aiplugin.util.rag

import com.intellij.openapi.components.Service

/** How the server drew on retrieved context (its processing details' status) for the last chat answer; null: not told. */
@Service
class RagStatusState {
  @Volatile var ragStatus: String? = null
}
