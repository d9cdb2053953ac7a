/*
 * Builds and serves an in-memory full-text index of Android documentation articles. Construction
 * clears the ready marker and starts a background job that reuses or downloads the zip, indexes
 * it, and then writes the marker. isReady only checks that marker and isFailed reports whether the
 * job threw, so checkIndexerStatusIssue polls both. Searches run Lucene over the index but take
 * article data from an in-memory map keyed by relative URL, and direct fetches use the same map.
 */
package com.google.aiplugin.rag.doc

import org.jetbrains.annotations.VisibleForTesting
import com.google.aiplugin.agents.Response
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.apache.lucene.analysis.standard.StandardAnalyzer
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute
import org.apache.lucene.document.Document
import org.apache.lucene.document.Field
import org.apache.lucene.document.StringField
import org.apache.lucene.document.TextField
import org.apache.lucene.index.DirectoryReader
import org.apache.lucene.index.IndexWriter
import org.apache.lucene.index.IndexWriterConfig
import org.apache.lucene.index.Term
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser
import org.apache.lucene.queryparser.classic.ParseException
import org.apache.lucene.queryparser.classic.QueryParser
import org.apache.lucene.search.BooleanClause
import org.apache.lucene.search.BooleanQuery
import org.apache.lucene.search.BoostQuery
import org.apache.lucene.search.IndexSearcher
import org.apache.lucene.search.PhraseQuery
import org.apache.lucene.search.Query
import org.apache.lucene.search.TermQuery
import org.apache.lucene.store.ByteBuffersDirectory

@VisibleForTesting
const val READY_FILE_NAME = "index_ready.json"
private const val READY_FILE_POLL_INTERVAL_MS = 500L
/**
 * With the 500 ms poll interval, this allows about 60 checks before checkIndexerStatusIssue gives
 * up.
 */
private const val READY_FILE_TIMEOUT_MS = 30000L
/**
 * Stored article text is cut to this many characters, but the index holds the full text. A search
 * can therefore match words past the cut that a fetch will not return.
 */
private const val FETCHED_DOC_CONTENT_LIMIT = 240000
private const val KB_ZIP_BASE_URL: String = "https://dl.google.com/dac/"
private const val KB_ZIP_REL_PATH: String = "dac_kb.zip"
private const val KB_ZIP_DIR: String = "kbzip"
private const val KB_ZIP_CACHE_DIR: String = "cache"
private const val KB_ZIP_NETWORK_TIMEOUT_MS: Int = 30_000
private const val KB_ZIP_CACHE_EXPIRARY_HOURS: Int = 720
// Query quality priorities.
private const val USE_QUERY_PARSER = true
private const val TITLE_BOOST = 10.0f
private const val PHRASE_BOOST = 10.0f
/**
 * Share of query terms that must match. With 3 terms, ceil(3 × 0.4) = 2 must appear; with 1 or 2
 * terms, one is enough.
 */
private const val MIN_OR_MATCHES = 0.4f
private const val MAX_SEARCH_RESULTS = 10
private const val DESCRIPTION_LENGTH = 300

/**
 * The knowledge base from the documentation zip ([KB_ZIP_REL_PATH] under [KB_ZIP_BASE_URL], or under the base URL
 * that the `gemini.kb.base.url` property names): each Markdown, HTML or text entry is an article, whose relative URL
 * is its path without the extension and whose title is its first line. The zip is kept in the system folder's cache
 * for [KB_ZIP_CACHE_EXPIRARY_HOURS] hours; its articles are indexed in memory with Lucene, and [READY_FILE_NAME] is
 * written beside the cache once they are.
 */
class KbIndexerServiceImpl : KbIndexerService {
  private val log = Logger.getInstance(KbIndexerServiceImpl::class.java)
  private val baseDir = Path.of(PathManager.getSystemPath(), "caches", "gemini", KB_ZIP_DIR)
  private val readyFile = baseDir.resolve(READY_FILE_NAME)
  private val analyzer = StandardAnalyzer()
  private val directory = ByteBuffersDirectory()
  private val articles = ConcurrentHashMap<String, KbArticle>()
  /**
   * Volatile, so a failure set on the IO thread is seen by pollers on other threads.
   */
  @Volatile private var failed = false

  init {
    // Removing a marker left over from an earlier run keeps isReady false until this instance has
    // finished indexing.
    Files.deleteIfExists(readyFile)
    CoroutineScope(Dispatchers.IO).launch {
      try {
        index(fetchZip())
        // Written only after indexing completes, so its existence is the readiness signal; the
        // JSON records the article count.
        Files.writeString(readyFile, "{\"articles\": ${articles.size}}")
      }
      catch (e: Exception) {
        log.warn("The Android documentation knowledge base could not be prepared", e)
        failed = true
      }
    }
  }

  override fun isReady(): Boolean = Files.exists(readyFile)

  override fun isFailed(): Boolean = failed

  /** The cached zip, fetched again when it is missing or older than the cache's expiry. */
  private fun fetchZip(): Path {
    val zip = baseDir.resolve(KB_ZIP_CACHE_DIR).resolve(KB_ZIP_REL_PATH)
    val expiry = Instant.now().minus(Duration.ofHours(KB_ZIP_CACHE_EXPIRARY_HOURS.toLong()))
    // A cached zip modified within the last 720 hours is reused without any network access.
    if (Files.exists(zip) && Files.getLastModifiedTime(zip).toInstant().isAfter(expiry)) return zip
    Files.createDirectories(zip.parent)
    // Trailing slashes are trimmed from the base, so exactly one slash separates it from the file
    // name.
    val connection = URI(System.getProperty("gemini.kb.base.url", KB_ZIP_BASE_URL).trimEnd('/') + "/" + KB_ZIP_REL_PATH)
      .toURL().openConnection().apply {
        connectTimeout = KB_ZIP_NETWORK_TIMEOUT_MS
        readTimeout = KB_ZIP_NETWORK_TIMEOUT_MS
      }
    // The download goes to a temp file in the same directory and is moved into place only after
    // the copy finishes. A failed download therefore never replaces the cached zip.
    val download = Files.createTempFile(zip.parent, "kb", ".zip")
    try {
      connection.getInputStream().use { Files.copy(it, download, StandardCopyOption.REPLACE_EXISTING) }
      return Files.move(download, zip, StandardCopyOption.REPLACE_EXISTING)
    } finally {
      Files.deleteIfExists(download)
    }
  }

  private fun index(zip: Path) {
    // Closing the writer at the end of use commits the index; until then the directory holds no
    // commit for searches to open.
    IndexWriter(directory, IndexWriterConfig(analyzer)).use { writer ->
      ZipFile(zip.toFile()).use { zipFile ->
        for (entry in zipFile.entries().asSequence().filter { !it.isDirectory && it.name.substringAfterLast('.') in setOf("md", "html", "txt") }) {
          val text = zipFile.getInputStream(entry).use { it.readBytes().toString(Charsets.UTF_8) }
          // For example, the entry training/testing/fundamentals.md becomes the URL
          // training/testing/fundamentals; only the last extension is removed.
          val url = entry.name.substringBeforeLast('.').trim('/')
          // A Markdown heading such as "## Testing basics" gives the title "Testing basics". A
          // file with no non-blank line uses its URL as its title.
          val title = text.lineSequence().firstOrNull { it.isNotBlank() }?.trim()?.trimStart('#')?.trim() ?: url
          articles[url] = KbArticle(url, title, text.take(FETCHED_DOC_CONTENT_LIMIT))
          writer.addDocument(Document().apply {
            // The URL is stored untokenized so a hit can be mapped back to its article. Title and
            // content are indexed but not stored, because article text comes from the map.
            add(StringField("url", url, Field.Store.YES))
            add(TextField("title", title, Field.Store.NO))
            add(TextField("content", text, Field.Store.NO))
          })
        }
      }
    }
  }

  override suspend fun search(query: String): List<KbSearchResult> = withContext(Dispatchers.IO) {
    // The query goes through the same analyzer as the index, so its terms match indexed tokens. A
    // query that yields no tokens returns no results.
    val terms = tokens(query)
    if (terms.isEmpty()) return@withContext emptyList()
    DirectoryReader.open(directory).use { reader ->
      val searcher = IndexSearcher(reader)
      searcher.search(query(query, terms), MAX_SEARCH_RESULTS).scoreDocs.mapNotNull { hit ->
        val url = searcher.storedFields().document(hit.doc).get("url")
        articles[url]?.let { article -> KbSearchResult(article.title, keywords(article.content), description(article), url) }
      }
    }
  }

  /** All of the query's words count ([MIN_OR_MATCHES] of them must match), a title match [TITLE_BOOST] times more; the
   *  words as one phrase, or the query as the query parser reads it, rank higher. */
  private fun query(text: String, terms: List<String>): Query {
    val words = BooleanQuery.Builder().apply {
      for (term in terms) {
        add(BooleanQuery.Builder()
              .add(BoostQuery(TermQuery(Term("title", term)), TITLE_BOOST), BooleanClause.Occur.SHOULD)
              .add(TermQuery(Term("content", term)), BooleanClause.Occur.SHOULD)
              .build(), BooleanClause.Occur.SHOULD)
      }
      // maxOf keeps at least one term required, and the word group is added as MUST, so every hit
      // contains some query term.
      setMinimumNumberShouldMatch(maxOf(1, ceil(terms.size * MIN_OR_MATCHES).toInt()))
    }.build()
    val query = BooleanQuery.Builder().add(words, BooleanClause.Occur.MUST)
    // A phrase query needs at least two terms; it only boosts documents where the terms appear
    // consecutively in the content.
    if (terms.size > 1) {
      query.add(BoostQuery(PhraseQuery("content", *terms.toTypedArray()), PHRASE_BOOST),
                BooleanClause.Occur.SHOULD)
    }
    if (USE_QUERY_PARSER) {
      val parser = MultiFieldQueryParser(arrayOf("title", "content"), analyzer,
                                                                                mapOf("title" to TITLE_BOOST, "content" to 1f))
      // A query with a syntax error, such as an unbalanced quote or parenthesis, is escaped and
      // parsed again as plain text.
      val parsed = try { parser.parse(text) } catch (e: ParseException) {
        parser.parse(QueryParser.escape(text))
      }
      // Added as SHOULD, the parsed query only raises scores; it cannot admit documents that the
      // word group rejects.
      query.add(parsed, BooleanClause.Occur.SHOULD)
    }
    return query.build()
  }

  private fun tokens(text: String): List<String> =
    analyzer.tokenStream("content", text).use { stream ->
      val term = stream.addAttribute(CharTermAttribute::class.java)
      // Lucene's token stream contract requires reset before the first incrementToken, and end
      // after the last one, before close.
      stream.reset()
      buildList { while (stream.incrementToken()) add(term.toString()) }.also { stream.end() }
    }

  /** The words of the article's `keywords:` line, if it has one. */
  private fun keywords(content: String): List<String> =
    content.lineSequence().firstOrNull { it.trim().startsWith("keywords:", ignoreCase = true) }
      ?.substringAfter(':')?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

  /** The article's first paragraph after its title, shortened. */
  private fun description(article: KbArticle): String =
    article.content.lines().drop(1).dropWhile { it.isBlank() }.takeWhile { it.isNotBlank() }
      .filterNot { it.trim().startsWith("keywords:", ignoreCase = true) }.joinToString(" ").take(DESCRIPTION_LENGTH)

  override suspend fun fetchByRelativeUrls(relativeUrls: List<String>): List<KbArticle> =
    relativeUrls.map { url -> articles[url.trim().trim('/')] ?: KbArticle(url, "", "No article found at $url.") }
}

/**
 * Waits up to [READY_FILE_TIMEOUT_MS] for the knowledge base to be ready (checking every
 * [READY_FILE_POLL_INTERVAL_MS]); null when it is, else the error response the tools give.
 */
suspend fun checkIndexerStatusIssue(indexerService: KbIndexerService): Response? {
  val ready = withTimeoutOrNull(READY_FILE_TIMEOUT_MS) {
    // The loop stops on either outcome, so a failure is reported at once instead of after the full
    // timeout.
    while (!indexerService.isReady() && !indexerService.isFailed()) delay(READY_FILE_POLL_INTERVAL_MS)
    indexerService.isReady()
  } ?: false
  return if (ready) null
  else Response.error(
    if (indexerService.isFailed()) "The Android documentation knowledge base could not be downloaded or indexed."
    else "The Android documentation knowledge base is not ready yet; try again later.",
    Response.ToolExecutionStatus.ERROR_OCCURRED)
}
