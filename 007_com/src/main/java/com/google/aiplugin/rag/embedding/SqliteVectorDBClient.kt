/*
 * Stores one embedding per file id in an SQLite table and answers similarity queries by loading
 * every live row and ranking it by cosine similarity in memory. Removal has two phases: unindex
 * only stamps unindexed_time, which hides the row from search, contains and count;
 * cancelUnindexing clears the stamp; deleteAllUnindexed later deletes rows whose stamp is old
 * enough. Every public method except dispose is @Synchronized on the instance, so one thread at a
 * time uses the single JDBC connection.
 */
package com.google.aiplugin.rag.embedding

private const val EMBEDDING_TABLE_NAME = "gemini_embeddings"
private const val FIELD_FILE_ID = "file_id"
private const val FIELD_EMBEDDING = "embedding"
private const val FIELD_UNINDEXED_TIME = "unindexed_time"
// language=GenericSQL
private const val EMBEDDING_TABLE_CREATE_SQL: String =
  """
CREATE TABLE IF NOT EXISTS $EMBEDDING_TABLE_NAME (
$FIELD_FILE_ID INTEGER PRIMARY KEY NOT NULL,
$FIELD_EMBEDDING BLOB,
$FIELD_UNINDEXED_TIME TEXT
);
"""
// language=GenericSQL
private const val EMBEDDING_INSERT_SQL: String =
  """
INSERT INTO $EMBEDDING_TABLE_NAME ($FIELD_FILE_ID, $FIELD_EMBEDDING) VALUES (?, ?)
ON CONFLICT($FIELD_FILE_ID)
DO UPDATE SET
$FIELD_EMBEDDING = excluded.$FIELD_EMBEDDING;
"""

// language=GenericSQL
private const val EMBEDDING_SEARCH_ALL_SQL: String =
  """
SELECT $FIELD_FILE_ID, $FIELD_EMBEDDING
FROM $EMBEDDING_TABLE_NAME
WHERE $FIELD_UNINDEXED_TIME IS NULL
AND $FIELD_EMBEDDING IS NOT NULL;
"""
// language=GenericSQL
private const val EMBEDDING_UNINDEX_MARK_SQL: String =
  """
UPDATE $EMBEDDING_TABLE_NAME
SET $FIELD_UNINDEXED_TIME = datetime('now')
WHERE $FIELD_FILE_ID = ? AND $FIELD_UNINDEXED_TIME IS NULL;
"""
// language=GenericSQL
private const val EMBEDDING_CANCEL_UNINDEX_SQL: String =
  """
UPDATE $EMBEDDING_TABLE_NAME
SET $FIELD_UNINDEXED_TIME = NULL
WHERE $FIELD_FILE_ID = ? AND $FIELD_UNINDEXED_TIME IS NOT NULL;
"""
// language=GenericSQL
private const val EMBEDDING_SEARCH_FILE_ID_SQL: String =
  """
SELECT $FIELD_FILE_ID FROM $EMBEDDING_TABLE_NAME
WHERE $FIELD_FILE_ID = ? AND $FIELD_UNINDEXED_TIME IS NULL;
"""

// language=GenericSQL
private const val EMBEDDING_COUNT_SQL: String =
  """
  SELECT COUNT(*) FROM $EMBEDDING_TABLE_NAME
  WHERE $FIELD_UNINDEXED_TIME IS NULL;
"""

// language=GenericSQL
private const val EMBEDDING_DELETE_UNINDEXED_SQL: String =
  """
DELETE FROM $EMBEDDING_TABLE_NAME
WHERE $FIELD_UNINDEXED_TIME IS NOT NULL AND $FIELD_UNINDEXED_TIME <= datetime('now', COALESCE(NULLIF(?, ''), '+0 seconds'));
"""

/**
 * A [LocalVectorDBClient] on an SQLite database file. Embeddings are stored as little-endian
 * float blobs; search ranks the live rows by cosine similarity to the query.
 */
class SqliteVectorDBClient(dbFilePath: String) : LocalVectorDBClient, com.intellij.openapi.Disposable {
  /**
   * The connection opens and the table is created if absent during construction, so the client is
   * ready to use as soon as it exists.
   */
  private val connection: java.sql.Connection =
    java.sql.DriverManager.getConnection("jdbc:sqlite:$dbFilePath").also { connection ->
      connection.createStatement().use { it.execute(EMBEDDING_TABLE_CREATE_SQL) }
    }

  @Synchronized
  override fun addOrUpdate(embeddings: List<EmbeddingData>) {
    connection.prepareStatement(EMBEDDING_INSERT_SQL).use { statement ->
      for (data in embeddings) {
        statement.setInt(1, data.fileId)
        // A null embedding is stored as a null blob, and search skips such rows. On conflict the
        // upsert replaces only the embedding, so a row already stamped as unindexed stays hidden
        // until cancelUnindexing.
        statement.setBytes(2, data.embedding?.values?.let(::toBytes))
        statement.addBatch()
      }
      // The whole list is sent as one batch through a single prepared statement.
      statement.executeBatch()
    }
  }

  /**
   * Scoring is linear in the number of live rows. With equal scores, the sort keeps the order in
   * which the rows were read.
   */
  @Synchronized
  override fun search(queryEmbedding: FloatArray, topK: Int): List<Int> {
    val scored = mutableListOf<Pair<Int, Double>>()
    connection.createStatement().use { statement ->
      statement.executeQuery(EMBEDDING_SEARCH_ALL_SQL).use { rows ->
        while (rows.next()) {
          scored += rows.getInt(1) to cosine(queryEmbedding, toFloats(rows.getBytes(2)))
        }
      }
    }
    return scored.sortedByDescending { it.second }.take(topK).map { it.first }
  }

  @Synchronized
  override fun contains(fileId: Int): Boolean =
    connection.prepareStatement(EMBEDDING_SEARCH_FILE_ID_SQL).use { statement ->
      statement.setInt(1, fileId)
      // This is true only for a row that has no unindex stamp, so a stamped row counts as absent.
      statement.executeQuery().use { it.next() }
    }

  @Synchronized
  override fun unindex(fileId: Int) {
    // The mark applies only when no stamp exists, so calling it again keeps the first stamp time
    // and does not extend the grace period.
    update(EMBEDDING_UNINDEX_MARK_SQL, fileId)
  }

  /**
   * This returns true only when a stamped row existed and was cleared, judged by the affected-row
   * count.
   */
  @Synchronized
  override fun cancelUnindexing(fileId: Int): Boolean = update(EMBEDDING_CANCEL_UNINDEX_SQL, fileId) > 0

  @Synchronized
  override fun deleteAllUnindexed(timeAfterUnindexed: String) {
    connection.prepareStatement(EMBEDDING_DELETE_UNINDEXED_SQL).use { statement ->
      statement.setString(1, timeAfterUnindexed)
      statement.executeUpdate()
    }
  }

  /**
   * This counts unstamped rows even when their embedding is null, so it can exceed the number of
   * rows search scores.
   */
  @Synchronized
  override fun count(): Int =
    connection.createStatement().use { statement -> statement.executeQuery(EMBEDDING_COUNT_SQL).use { it.next(); it.getInt(1) } }

  override fun dispose() = connection.close()

  /**
   * This helper is not synchronized itself and relies on its synchronized callers. It returns the
   * number of rows changed.
   */
  private fun update(sql: String, fileId: Int): Int =
    connection.prepareStatement(sql).use { statement ->
      statement.setInt(1, fileId)
      statement.executeUpdate()
    }

  private fun toBytes(values: List<Float>): ByteArray {
    // Each value takes four bytes, so a list of 768 floats becomes a 3072-byte blob.
    val buffer = java.nio.ByteBuffer.allocate(values.size * 4).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    values.forEach { buffer.putFloat(it) }
    return buffer.array()
  }

  private fun toFloats(bytes: ByteArray): FloatArray {
    // The float count is the byte length divided by four, so trailing bytes that do not fill a
    // whole float are ignored.
    val buffer = java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
    return FloatArray(buffer.remaining()).also { buffer.get(it) }
  }

  private fun cosine(a: FloatArray, b: FloatArray): Double {
    var dot = 0.0
    var normA = 0.0
    var normB = 0.0
    // Only the shared prefix is compared when lengths differ. For example, a=[1,0] and b=[1,1]
    // give dot 1 and norms 1 and 2, so the score is 1/√2 ≈ 0.707.
    for (i in 0 until minOf(a.size, b.size)) {
      dot += a[i] * b[i]
      normA += a[i] * a[i]
      normB += b[i] * b[i]
    }
    // A zero vector on either side scores 0.0 instead of dividing by zero.
    return if (normA == 0.0 || normB == 0.0) 0.0 else dot / Math.sqrt(normA * normB)
  }
}
