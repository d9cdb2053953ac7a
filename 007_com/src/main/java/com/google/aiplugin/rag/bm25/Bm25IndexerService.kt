/*
 * Declares the BM25 kind of indexer service, whose search tool is a Bm25SearchTool and which
 * exposes the index directory on disk that the tool opens for each search.
 */
package com.google.aiplugin.rag.bm25

import com.google.aiplugin.rag.internal.RagIndexerService
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import java.nio.file.Path

interface Bm25IndexerService : RagIndexerService {
  override fun searchTool(): Bm25SearchTool {
    return Bm25SearchTool()
  }

  val indexDirectory: Path

  /** How many files the index holds. */
  val numberOfIndexedDocs: Int

  companion object :
      RagIndexerService.Provider() {
    /**
     * The lookup throws instead of returning null when no service is registered, and the message
     * names the class loader and client to help trace the cause.
     */
    override fun getInstance(): Bm25IndexerService {
      val serviceClass = Bm25IndexerService::class.java
      return ApplicationManager.getApplication().getService(serviceClass)
          ?: throw RuntimeException(
              "Cannot find service ${serviceClass.name} (classloader=${serviceClass.classLoader}, client=${ClientId.currentOrNull})")
    }
  }
}
