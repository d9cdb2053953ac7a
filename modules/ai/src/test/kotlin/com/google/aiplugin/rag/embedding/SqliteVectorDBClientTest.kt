/*
 * Exercises the local vector database on a temporary SQLite file: storing embeddings, ranked
 * search, and unindexing, which hides rows until they are either restored or purged. Disposing the
 * disposable in finally ends the client created with it even when an assertion fails.
 */
package com.google.aiplugin.rag.embedding

import com.intellij.openapi.util.Disposer
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class SqliteVectorDBClientTest {
  @Test
  fun `search ranks live embeddings by similarity and unindexing hides, restores and deletes rows`() {
    val disposable = Disposer.newDisposable()
    val db = LocalVectorDBClient.create(Files.createTempDirectory("vectors").resolve("db.sqlite").toString(), disposable)
    try {
      db.addOrUpdate(listOf(
        EmbeddingData(1, EmbeddingVector(listOf(1f, 0f))),
        EmbeddingData(2, EmbeddingVector(listOf(0.7f, 0.7f))),
        EmbeddingData(3, EmbeddingVector(listOf(0f, 1f))),
        EmbeddingData(4, null),
      ))
      // Row 4 has no vector and is never returned; for the query (1, 0.1), row 1 points nearly the
      // same way, the diagonal row 2 comes next and row 3 last.
      assertEquals(listOf(1, 2, 3), db.search(floatArrayOf(1f, 0.1f)))
      assertEquals(listOf(3), db.search(floatArrayOf(0f, 1f), topK = 1))

      db.unindex(1)
      assertFalse(db.contains(1))
      // Rows 2, 3 and 4 are counted, including the one without a vector; the unindexed row 1 is
      // not.
      assertEquals(3, db.count())
      assertEquals(listOf(2, 3), db.search(floatArrayOf(1f, 0f)))
      assertTrue(db.cancelUnindexing(1))
      // The second cancel returns false because row 1 is already restored.
      assertFalse(db.cancelUnindexing(1))
      assertEquals(listOf(1, 2, 3), db.search(floatArrayOf(1f, 0f)))

      // A row unindexed just now outlives the default hour, and goes with "just before".
      db.unindex(3)
      db.deleteAllUnindexed()
      assertTrue(db.cancelUnindexing(3))
      db.unindex(3)
      // The UNINDEXED_JUST_BEFORE cut-off reaches a row unindexed a moment ago, so row 3 is
      // deleted and can no longer be restored, leaving rows 1, 2 and 4 for the count of 3.
      db.deleteAllUnindexed(LocalVectorDBClient.UNINDEXED_JUST_BEFORE)
      assertFalse(db.cancelUnindexing(3))
      assertEquals(3, db.count())
    } finally {
      Disposer.dispose(disposable)
    }
  }
}
