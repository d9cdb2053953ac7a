/*
 * Indexes files into a local vector database by embedding their text with a Gemini embedding
 * model, and answers text queries by embedding the query and searching that database. index and
 * unindex only push file ids onto unbounded channels. A batcher coroutine groups index ids into
 * batches, and a model-runner coroutine nets each batch against pending unindex requests before
 * embedding and storing the remaining files. A third coroutine periodically calls
 * deleteAllUnindexed. The coroutines start in init only when the service is active, and dispose
 * cancels them.
 */
package com.google.aiplugin.rag.embedding

import com.android.studio.ml.experimental.GeminiEmbeddingModel
import com.android.studio.ml.experimental.GeminiEmbeddingModels
import com.android.tools.idea.studiobot.EmbeddingModel
import com.android.tools.idea.studiobot.EmbeddingRequest
import com.google.aiplugin.rag.internal.IndexerModeProvider
import com.google.aiplugin.rag.internal.findVirtualFileById
import com.google.aiplugin.rag.internal.id
import com.google.aiplugin.rag.internal.isContextSharingDenied
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import org.jetbrains.annotations.VisibleForTesting

class EmbeddingIndexerServiceImpl
private constructor(
  enabled: Boolean,
  private val scope: CoroutineScope,
  private val ioDispatcher: CoroutineDispatcher,
  private val indexDirectory: Path,
  private val indexCommitInterval: Duration,
  model: EmbeddingModel?,
) : EmbeddingIndexerService, Disposable {

  // The public constructor reads enabled from IndexerModeProvider.isEmbeddingMode, stores the
  // index under the IDE system directory's caches/gemini/embedding, and uses the model's default
  // endpoint.
  constructor(
    scope: CoroutineScope
  ) : this(
    IndexerModeProvider.isEmbeddingMode,
    scope,
    Dispatchers.IO,
    PathManager.getSystemDir().resolve("caches").resolve("gemini").resolve("embedding"),
    INDEX_COMMIT_INTERVAL,
    modelApiUrl = null,
  )

  private constructor(
    enabled: Boolean,
    scope: CoroutineScope,
    ioDispatcher: CoroutineDispatcher,
    indexDirectory: Path,
    indexCommitInterval: Duration,
    modelApiUrl: String?,
  ) : this(
    enabled,
    scope,
    ioDispatcher,
    indexDirectory,
    indexCommitInterval,
    try {
      // A failed model creation is logged and yields a null model, so the service becomes inactive
      // instead of failing construction.
      if (modelApiUrl != null)
        GeminiEmbeddingModel.embeddingModel(GeminiEmbeddingModels.DEFAULT, modelApiUrl)
      else GeminiEmbeddingModel.embeddingModel(GeminiEmbeddingModels.DEFAULT)
    } catch (e: Exception) {
      Logger.getInstance(EmbeddingIndexerServiceImpl::class.java)
        .warn("Exception on Gemini embedding model creation", e)
      null
    },
  )

  private val logger = Logger.getInstance(EmbeddingIndexerServiceImpl::class.java)
  // Evaluated once: true only when enabled, a model exists and the index directory can be created;
  // a directory failure is logged and never retried.
  override val active: Boolean by lazy {
    enabled &&
      model != null &&
      try {
        Files.createDirectories(indexDirectory)
        true
      } catch (e: Exception) {
        logger.warn("Creating directory $indexDirectory failed", e)
        false
      }
  }
  override val version: Int = 1
  // Lazy, so the database file is not opened until the first index, search or count call.
  private val vectorDB by lazy {
    LocalVectorDBClient.create(indexDirectory.resolve(LOCAL_DB_FILE_NAME).toString(), this)
  }
  private val modelIfEnabled: EmbeddingModel? = model?.takeIf { enabled }
  private val workerThreads = mutableListOf<Job>()

  // Unlimited capacity means trySend in index and unindex neither suspends the caller nor fails
  // for lack of space.
  private val indexChannel: Channel<Int> = Channel(capacity = Channel.UNLIMITED)
  private val indexBatchChannel: Channel<Collection<Int>> = Channel(capacity = Channel.UNLIMITED)
  private val unindexChannel: Channel<Int> = Channel(capacity = Channel.UNLIMITED)
  private val indexBatcher =
    DocumentBatcher<Int>(maxBatchSize = INDEX_BATCH_SIZE, batchTimeout = indexCommitInterval)

  // Raised for each id sent by index and lowered by each processed batch's size, so it reflects
  // ids still waiting.
  @VisibleForTesting val indexQueueCounter = AtomicInteger()

  // Reading active here forces its lazy check, so an inactive service launches no workers.
  init {
    if (active) {
      Files.createDirectories(indexDirectory)
      workerThreads +=
        scope.launch { indexBatcher.batchDocuments(indexChannel, indexBatchChannel) }
      workerThreads += launchModelRunner()
      workerThreads += launchUnindexedEmbeddingsCleaner()
    }
  }

  private fun launchModelRunner(): Job {
    return scope.launch(ioDispatcher) {
      val model = modelIfEnabled ?: return@launch

      while (isActive) {
        val fileIds = indexBatchChannel.receive()
        val numberOfFileFromBatch = fileIds.size

        // Example: batch {1,2,3} with pending unindex {3,4} embeds 1 and 2 (minus any for which
        // cancelUnindexing returns true), unindexes 4, and drops 3 from both sides.
        val fileIdsToIndex = fileIds.toSet()
        // Unindex requests are drained only after an index batch arrives, so they wait for the
        // next batch.
        val fileIdsToUnindex = unindexChannel.drainAvailable()
        val fileIdsOnlyToIndex =
          (fileIdsToIndex - fileIdsToUnindex).filterNot { vectorDB.cancelUnindexing(it) }
        val fileIdsOnlyToUnindex = fileIdsToUnindex - fileIdsToIndex

        if (fileIdsOnlyToIndex.isNotEmpty()) {
          addEmbeddingsToDB(fileIdsOnlyToIndex, model)
        }

        // Lowered by the raw batch size, which counts duplicate ids and ids that were not
        // embedded.
        indexQueueCounter.addAndGet(-numberOfFileFromBatch)
        fileIdsOnlyToUnindex.forEach { fileIdToUnindex -> vectorDB.unindex(fileIdToUnindex) }
      }
    }
  }

  private fun launchUnindexedEmbeddingsCleaner(): Job {
    return scope.launch(ioDispatcher) {
      while (isActive) {
        vectorDB.deleteAllUnindexed()
        delay(UNINDEXED_EMBEDDINGS_DELETION_INTERVAL)
      }
    }
  }

  // Takes every element already buffered without suspending and stops at the first empty
  // tryReceive; duplicate ids collapse into one.
  private fun Channel<Int>.drainAvailable(): Set<Int> {
    val availableElements = mutableSetOf<Int>()
    while (true) {
      availableElements.add(tryReceive().getOrNull() ?: break)
    }
    return availableElements
  }

  // Ids that resolve to no file, or files without an id, are skipped. A per-file exception is
  // logged and the loop moves on, so one bad file does not stop the batch.
  internal suspend fun addEmbeddingsToDB(fileIds: Collection<Int>, model: EmbeddingModel) {
    val fileIdsAndQueries = mutableListOf<Pair<Int, EmbeddingRequest>>()

    // Files without content are stored into the local vector DB without an embedding
    val emptyFiles = mutableListOf<Int>()

    for (virtualFile in fileIds.mapNotNull(::findVirtualFileById)) {
      try {
        val fileId = virtualFile.id ?: continue

        logger.info("Indexing ${virtualFile.path}")

        // Text is read only up to model.maxLengthToRead.
        val fileText = VfsUtilCore.loadText(virtualFile, model.maxLengthToRead)
        if (fileText.isEmpty()) {
          emptyFiles.add(fileId)
          continue
        }

        fileIdsAndQueries.add(fileId to EmbeddingRequest.ForDocument(virtualFile.path, fileText))

        // With recommendedBatchSize 100 and 250 files, two full requests are sent here and the
        // remaining 50 go in the final flush below.
        if (fileIdsAndQueries.size >= model.recommendedBatchSize) {
          runModelAndAddToDB(model, fileIdsAndQueries)
          fileIdsAndQueries.clear()
        }
      } catch (e: Exception) {
        logger.warn("Fail on running embedding model", e)
      }
    }

    if (fileIdsAndQueries.isNotEmpty()) {
      runModelAndAddToDB(model, fileIdsAndQueries)
    }

    if (emptyFiles.isNotEmpty()) {
      vectorDB.addOrUpdate(emptyFiles.map { EmbeddingData(it, null) })
    }
  }

  private suspend fun runModelAndAddToDB(
    model: EmbeddingModel,
    fileIdsAndQueries: List<Pair<Int, EmbeddingRequest>>,
  ) {
    try {
      val requests = fileIdsAndQueries.map { it.second }
      val (embeddings, timeTakenForRequest) =
        measureTimedValue { model.batchEmbedContents(requests) }

      // Example: a request that took 150 ms waits another 250 ms, so consecutive requests start at
      // least 400 ms apart.
      if (timeTakenForRequest < MODEL_REQUEST_INTERVAL) {
        delay(MODEL_REQUEST_INTERVAL - timeTakenForRequest)
      }

      // Embeddings are paired with ids by position, relying on the model returning results in
      // request order; any exception drops the whole batch after logging.
      vectorDB.addOrUpdate(
        embeddings.mapIndexed { i, embedding ->
          EmbeddingData(
            fileId = fileIdsAndQueries[i].first,
            embedding = EmbeddingVector(values = embedding.values),
          )
        }
      )
    } catch (e: Exception) {
      logger.warn(e)
    }
  }

  // Files that deny context sharing or have no id are never queued and do not raise the counter.
  override fun index(file: VirtualFile) {
    if (!active) return
    if (file.isContextSharingDenied()) return
    val fileId = file.id ?: return
    indexQueueCounter.incrementAndGet()
    indexChannel.trySend(fileId)
  }

  // Unlike index, this does not check context sharing, so a file can be removed even after sharing
  // was denied.
  override fun unindex(file: VirtualFile) {
    if (!active) return
    val fileId = file.id ?: return
    unindexChannel.trySend(fileId)
  }

  override fun isIndexed(file: VirtualFile): Boolean {
    val id = file.id ?: return false
    return vectorDB.contains(id)
  }

  override suspend fun search(query: String): List<Int> {
    val model = modelIfEnabled
    // An inactive service or a missing model returns an empty list without calling the model.
    if (!active || model == null) return emptyList()

    val queryEmbedding = model.embedContent(EmbeddingRequest.ForCodeRetrievalQuery(query))
    val vector = EmbeddingVector(values = queryEmbedding.values)
    // Passes the fixed value 80 to the database search.
    return vectorDB.search(vector.values.toFloatArray(), 80)
  }

  // Only the launched coroutines are cancelled here.
  override fun dispose() {
    workerThreads.forEach { if (it.isActive) it.cancel() }
  }

  fun countIndexedFiles(): Int = vectorDB.count()

  companion object {
    private val INDEX_COMMIT_INTERVAL = 30.seconds
    private val MODEL_REQUEST_INTERVAL = 400.milliseconds // 150 request per minute
    // Passed to the batcher as maxBatchSize, alongside the 30-second commit interval as
    // batchTimeout.
    private const val INDEX_BATCH_SIZE = 8_000
    private val UNINDEXED_EMBEDDINGS_DELETION_INTERVAL = 30.minutes
    @VisibleForTesting const val LOCAL_DB_FILE_NAME = "index.db"
  }
}
