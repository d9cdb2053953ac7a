package com.google.aiplugin.rag.embedding

private const val EMBEDDING_TABLE_NAME = "gemini_embeddings"
/**
 * Primary key, so each file has one row; inserts upsert on it and leave unindexed_time untouched.
 */
private const val FIELD_FILE_ID = "file_id"
/**
 * Nullable; rows without an embedding are skipped by search.
 */
private const val FIELD_EMBEDDING = "embedding"
/**
 * NULL while live, SQLite datetime('now') text once marked; search, contains and count skip marked
 * rows, and re-marking keeps the first time.
 */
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
