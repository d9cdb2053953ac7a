package com.google.aiplugin.rag.bm25

import com.google.aiplugin.rag.internal.IndexerModeProvider
import com.google.aiplugin.rag.internal.id
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import com.intellij.util.io.createDirectories
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PrintStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import org.HdrHistogram.Histogram
import org.apache.lucene.document.Document
import org.apache.lucene.document.Field
import org.apache.lucene.document.IntField
import org.apache.lucene.document.IntPoint
import org.apache.lucene.document.TextField
import org.apache.lucene.index.DirectoryReader
import org.apache.lucene.index.IndexNotFoundException
import org.apache.lucene.index.IndexWriter
import org.apache.lucene.index.IndexWriterConfig
import org.apache.lucene.search.IndexSearcher
import org.apache.lucene.search.TopDocs
import org.apache.lucene.search.similarities.BM25Similarity
import org.apache.lucene.store.FSDirectory
import org.apache.lucene.store.LockObtainFailedException
import org.jetbrains.annotations.VisibleForTesting

/**
 * A Lucene-based BM25 index service. Documents are keyed by virtual file id.
 *
 * Instead of committing on every write, pending changes of the [IndexWriter] are committed
 * periodically by a background coroutine, and unindexing requests are queued and processed by
 * another background coroutine.
 */
class Bm25IndexerServiceImpl private constructor(
  enabled: Boolean,
  private val scope: CoroutineScope,
  private val ioDispatcher: CoroutineDispatcher,
  override val indexDirectory: Path,
  internal val indexCommitInterval: Duration,
): Bm25IndexerService, Disposable {

  constructor(scope: CoroutineScope) : this(
      IndexerModeProvider.isBm25Mode,
      scope,
      Dispatchers.IO,
      PathManager.getSystemDir().resolve("caches").resolve("gemini").resolve("bm25"),
      INDEX_COMMIT_INTERVAL,
  )

  private val log = Logger.getInstance(Bm25IndexerServiceImpl::class.java)

  override val active: Boolean

  override val version: Int = 2

  override val numberOfIndexedDocs: Int
    get() = if (active) indexWriter.docStats.numDocs else 0

  companion object {
    private val INDEX_COMMIT_INTERVAL = 30.seconds

    /**
     * The max latency we measure for indexing. Latencies above this value are capped to it but
     * are still counted.
     */
    private const val MAX_MEASURED_LATENCY_MS: Long = 10_000L

    /**
     * This reads the stored vfile.id, which exists because index() stores it with Field.Store.YES.
     */
    internal fun IndexSearcher.getFileIdForDoc(docId: Int): Int =
      this.storedFields().document(docId).getField("vfile.id").numericValue().toInt()
  }

  private val iwc = IndexWriterConfig(CodeAnalyzer()).apply {
    // Lucene's IndexWriter.OpenMode.CREATE_OR_APPEND "creates a new index if one does not exist,
    // otherwise it opens the index and documents will be appended".
    openMode = IndexWriterConfig.OpenMode.CREATE_OR_APPEND

    // BM25Similarity for calculating the similarity score.
    similarity = BM25Similarity()
  }

  private lateinit var fsDir: FSDirectory
  internal lateinit var indexWriter: IndexWriter

  // Tracks the latency of indexing. There is one of these for this index service as a whole, not
  // one per-invocation. Measures in milliseconds.
  private val indexingDurationInMillisHistogram = Histogram(MAX_MEASURED_LATENCY_MS, 1)

  // Lock for the histogram because it is not thread safe.
  private val histogramLock = Any()

  private lateinit var indexCommitter: Job
  private lateinit var unindexCommitter: Job
  internal val unindexChannel = Channel<Int>(capacity = Channel.UNLIMITED)

  @VisibleForTesting
  val hasUncommittedChanges: AtomicBoolean = AtomicBoolean()

  /**
   * Any failure in initialize leaves active false. The public index, unindex, dispose and
   * dumpStats calls return early in that case, so they never touch the lateinit writer or jobs.
   */
  init {
    active = if (enabled) {
      try {
        initialize(scope)
        true
      } catch (e: Exception) {
        log.warn("Could not initialize index writer", e)
        false
      }
    } else {
      false
    }
  }

  private fun initialize(scope: CoroutineScope) {
    indexDirectory.createDirectories()
    fsDir = FSDirectory.open(indexDirectory)

    // If another writer's lock blocks opening, the stale write.lock is deleted and opening is
    // retried once. A second failure propagates to init, which leaves the service inactive.
    indexWriter = try {
      IndexWriter(fsDir, iwc)
    } catch (e: LockObtainFailedException) {
      log.warn("Could not obtain lock on index directory: ${e.message}")
      val lockFile = indexDirectory.resolve("write.lock")
      val status = Files.deleteIfExists(lockFile)
      log.info("Deleting write.lock, status: $status")
      IndexWriter(fsDir, iwc)
    }

    // The first pass runs at once, then every indexCommitInterval (30 s by default). A commit
    // happens only when the writer has pending changes.
    indexCommitter = scope.launch(ioDispatcher) {
      while (isActive) {
        val hasUncommitted = indexWriter.hasUncommittedChanges()
        // The flag is set before committing, so it stays true for a whole interval after a commit
        // it triggered.
        hasUncommittedChanges.set(hasUncommitted)
        if (hasUncommitted) {
          indexWriter.commit()
        }
        delay(indexCommitInterval)
      }
    }

    unindexCommitter = scope.launch(ioDispatcher) {
      while (isActive) {
        // The receive suspends until an id is queued. A closed channel ends the loop, and
        // cancellation is rethrown so the job stops instead of looping.
        val fileIdToUnindex = try {
          unindexChannel.receive()
        } catch (e: ClosedReceiveChannelException) {
          // This can happen when the indexer is shutting down.
          log.warn("Unindex channel closed", e)
          break
        } catch (e: CancellationException) {
          throw e
        }
        unindex(fileIdToUnindex)
      }
    }
  }

  override fun index(file: VirtualFile) {
    if (!active) return

    val fileId: Int = file.id ?: return

    val fileText = try {
      file.readText()
    } catch (e: Exception) {
      log.warn("Could not read file: ${file.path}", e)
      return
    }

    val indexingStartTime = System.currentTimeMillis()

    // Unindex before indexing the file to prevent this file from duplicated storing in the index.
    // If it's a new doc, it's no-op.
    unindex(fileId)

    val doc = Document()
    doc.add(IntField("vfile.id", fileId, Field.Store.YES))
    doc.add(TextField("vfile.name", file.name, Field.Store.NO))
    doc.add(TextField("vfile.contents", fileText, Field.Store.NO))

    indexWriter.addDocument(doc)

    // This measures only the delete and add, not the file read above.
    val indexingDurationInMillis = System.currentTimeMillis() - indexingStartTime
    // Without the periodic committer, each index call commits itself on a pooled thread. It
    // returns before recording latency, so those calls are missing from the histogram.
    if (!indexCommitter.isActive) {
      log.warn("The thread handling indexing is not active. We use pooled thread instead.")
      ApplicationManager.getApplication().executeOnPooledThread { indexWriter.commit() }
      return
    }
    synchronized(histogramLock) {
      // Values are capped at MAX_MEASURED_LATENCY_MS, so a 12,500 ms index is counted as 10,000
      // ms.
      indexingDurationInMillisHistogram.recordValue(Math.min(indexingDurationInMillis,
        MAX_MEASURED_LATENCY_MS))
    }
    // Warns about long-time blocking IO.
    if (indexingDurationInMillis > 2000L) {
      log.info("Took $indexingDurationInMillis ms to index ${file.path}")
    }
  }

  override fun unindex(file: VirtualFile) {
    if (!active) return

    val fileId: Int = file.id ?: return
    // Without the queue consumer, the delete runs directly on a pooled thread.
    if (!unindexCommitter.isActive) {
      log.warn("The thread handling unindexing is not active. We use pooled thread instead.")
      ApplicationManager.getApplication().executeOnPooledThread {
        unindex(fileId)
      }
      return
    }
    // With an unlimited channel, trySend is not refused for capacity. The actual delete runs later
    // on the unindex coroutine.
    unindexChannel.trySend(fileId)
  }

  private fun unindex(fileId: Int) {
    // Query by file id as a document might be an older version (i.e., existing doc) or newly
    // created doc.
    val docIdQuery = IntField.newExactQuery("vfile.id", fileId)
    indexWriter.deleteDocuments(docIdQuery)
  }

  internal fun isReady(): Boolean = indexCommitter.isActive

  override fun searchTool(): Bm25SearchTool = super.searchTool()

  /**
   * Determines if a file is indexed by checking if that document exists and is _not_ marked for
   * deletion.
   */
  override fun isIndexed(file: VirtualFile): Boolean {
    val fileId = file.id ?: return false
    // IntField indexes the id as a point, so an IntPoint exact query matches it.
    val fileIdQuery = IntPoint.newExactQuery("vfile.id", fileId)
    // A fresh reader opened on the directory sees only the last commit. Changes still buffered in
    // indexWriter are not reflected until the committer runs.
    FSDirectory.open(indexDirectory).use { directory ->
      try {
        DirectoryReader.open(directory).use { indexReader ->
          val indexSearcher = IndexSearcher(indexReader)
          val result: TopDocs = indexSearcher.search(fileIdQuery, 1)

          // Zero hits, or more than one, are logged. Only the first hit is checked below.
          if (result.totalHits.value != 1L) {
            log.warn("Searching for virtual file with id $fileId from BM25 index returns " +
                "${result.totalHits.value} files")
          }

          return result.scoreDocs.firstOrNull()?.let {
            val otherFile = indexSearcher.getFileIdForDoc(it.doc)
            otherFile == fileId
          } ?: false
        }
      } catch (e: IndexNotFoundException) {
        log.warn("BM25 index is not found in $indexDirectory: ${e.message}")
        return false
      }
    }
  }

  override fun dispose() {
    if (!active) return
    try {
      // The writer is closed before its directory. By Lucene's default, close commits any pending
      // changes.
      // Waits for the jobs to end, so none commits or deletes through the writer once it is closed.
      runBlocking { indexCommitter.cancelAndJoin(); unindexCommitter.cancelAndJoin() }
      // Ids still queued are deleted here, so the close below commits them.
      while (true) {
        unindex(unindexChannel.tryReceive().getOrNull() ?: break)
      }
      indexWriter.close()
      fsDir.close()
    } catch (e: IOException) {
      log.error("Error closing index writer", e)
    }
  }

  internal fun dumpStats() {
    if (!active) {
      log.info("Index not initialized")
      return
    }

    log.info("Total # of docs: ${indexWriter.docStats.numDocs}")

    // Log histogram.
    synchronized(histogramLock) {
      // The distribution is rendered into a string under the lock, so it is logged as a single
      // entry.
      val baos = ByteArrayOutputStream()
      PrintStream(baos, true, StandardCharsets.UTF_8).use { ps ->
        indexingDurationInMillisHistogram.outputPercentileDistribution(ps, 1.0)
      }

      // Don't prefix anything to the final distribution output or it can break formatting.
      log.info("\n$baos")
    }
  }
}
