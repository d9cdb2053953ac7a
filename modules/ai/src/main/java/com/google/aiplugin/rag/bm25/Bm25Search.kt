package com.google.aiplugin.rag.bm25

import com.google.aiplugin.rag.internal.findVirtualFileById
import com.google.aiplugin.rag.processing.canonicalizeResources
import com.google.aiplugin.rag.processing.checkSharable
import com.google.aiplugin.rag.processing.checkValid
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.apache.lucene.index.DirectoryReader
import org.apache.lucene.queryparser.classic.QueryParser
import org.apache.lucene.search.BooleanClause
import org.apache.lucene.search.BooleanQuery
import org.apache.lucene.search.IndexSearcher
import org.apache.lucene.search.similarities.BM25Similarity
import org.apache.lucene.store.FSDirectory

/**
 * The project's files that [indexer] ranks highest for the words of [query] (with [isRegex], the words
 * of a regular expression), each with its first line holding one of the words.
 */
suspend fun Project.searchByBm25(indexer: Bm25Indexer, logger: Logger, query: String, isRegex: Boolean): List<Pair<VirtualFile, String>> {
  if (!indexer.active) return emptyList()
  val words = (if (isRegex) query.split(Regex("[^A-Za-z0-9_]+")) else query.split(Regex("\\s+"))).filter { it.length > 1 }.distinct()
  if (words.isEmpty()) return emptyList()
  val fileIds = try {
    FSDirectory.open(indexer.indexDirectory).use { dir ->
      DirectoryReader.open(dir).use { reader ->
        val searcher = IndexSearcher(reader).apply { similarity = BM25Similarity() }
        val text = words.joinToString(" OR ") { QueryParser.escape(it) }
        val bq = BooleanQuery.Builder()
        for (field in listOf("vfile.name", "vfile.contents")) bq.add(QueryParser(field, CodeAnalyzer()).parse(text), BooleanClause.Occur.SHOULD)
        searcher.search(bq.build(), 200).scoreDocs.map { with(Bm25IndexerServiceImpl) { searcher.getFileIdForDoc(it.doc) } }
      }
    }
  } catch (e: Exception) {
    logger.warn("BM25 search failed", e)
    return emptyList()
  }
  val lowerWords = words.map { it.lowercase() }
  // The project's files that may be shared, one of each resource's language variants.
  val files = canonicalizeResources(checkSharable(this, checkValid(this, fileIds.distinct().mapNotNull(::findVirtualFileById))))
  return files.filterNot { it.isDirectory }.map { file ->
    val text = readAction { runCatching { String(file.contentsToByteArray(), Charsets.UTF_8) }.getOrDefault("") }
    val line = text.lineSequence().firstOrNull { l -> lowerWords.any { l.lowercase().contains(it) } } ?: ""
    file to line.trim().take(100)
  }
}

/** Fuses rankings: each item scores the sum of 1 / (60 + its rank) over the rankings that hold it, best first. */
fun <T> List<Collection<T>>.reciprocalRankFusion(k: Int = 60): List<T> {
  val scores = LinkedHashMap<T, Double>()
  for (ranking in this) ranking.forEachIndexed { rank, item -> scores[item] = (scores[item] ?: 0.0) + 1.0 / (k + rank + 1) }
  return scores.entries.sortedByDescending { it.value }.map { it.key }
}
