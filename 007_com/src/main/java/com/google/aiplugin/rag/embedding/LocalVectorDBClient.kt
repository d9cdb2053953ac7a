package com.google.aiplugin.rag.embedding

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer

interface LocalVectorDBClient {

  fun addOrUpdate(embeddings: List<EmbeddingData>)

  /**
   * Returns file ids, at most topK of them, 20 by default.
   */
  fun search(queryEmbedding: FloatArray, topK: Int = 20): List<Int>

  fun contains(fileId: Int): Boolean

  /**
   * Only marks the file; rows are removed later by deleteAllUnindexed.
   */
  fun unindex(fileId: Int)

  /**
   * Cancels a pending un-indexing of the file.
   *
   * @param fileId The id of the file in the index
   * @return true If the file was previously un-indexed
   */
  fun cancelUnindexing(fileId: Int): Boolean

  /**
   * Permanently removes all files marked as un-indexed before the given point in time.
   *
   * @param timeAfterUnindexed string that represents the point of time, before which the
   *   un-indexed files in the db will be deleted. Default value is [UNINDEXED_AN_HOUR_AGO].
   */
  fun deleteAllUnindexed(timeAfterUnindexed: String = UNINDEXED_AN_HOUR_AGO)

  fun count(): Int

  companion object {
    /** One hour ago, used as the default value. */
    const val UNINDEXED_AN_HOUR_AGO = "-1 hour"
    const val UNINDEXED_JUST_BEFORE = ""
    /**
     * The client is registered with the given disposable, so it is disposed along with it.
     */
    fun create(dbFilePath: String, disposable: Disposable): LocalVectorDBClient {
      val dbClient = SqliteVectorDBClient(dbFilePath)
      Disposer.register(disposable, dbClient)
      return dbClient
    }
  }
}
