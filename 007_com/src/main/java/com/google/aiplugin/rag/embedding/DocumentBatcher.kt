/*
 * Groups items from an input channel into lists sent on an output channel, sending when a list
 * reaches maxBatchSize, when batchTimeout passes with items waiting, or when input closes.
 * sendBatch copies the one shared list, then clears it.
 */
package com.google.aiplugin.rag.embedding

import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlin.time.Duration

class DocumentBatcher<T>(
  private val maxBatchSize: Int,
  private val batchTimeout: Duration
) {
  private val logger: Logger = Logger.getInstance(DocumentBatcher::class.java)

  suspend fun batchDocuments(
    input: ReceiveChannel<T>,
    output: SendChannel<List<T>>
  ) {
    val batch = mutableListOf<T>()

    while (!input.isClosedForReceive) {
      val shouldEmit = select<Boolean> {
        // A closed input gives no value, so the elvis yields true and flushes pending items; with
        // maxBatchSize 3, the third item added also yields true.
        input.onReceiveCatching { result ->
          result.getOrNull()?.let {
            batch.add(it)
            batch.size >= maxBatchSize
          } ?: true
        }
        // The timeout is armed only while items wait.
        if (batch.isNotEmpty()) {
          onTimeout(batchTimeout) {
            logger.info("timed out")
            true
          }
        }
      }

      if (shouldEmit && batch.isNotEmpty()) {
        sendBatch(output, batch)
      }
    }

    // Send any remaining documents
    if (batch.isNotEmpty()) {
      sendBatch(output, batch)
    }
  }

  private suspend fun sendBatch(
    output: SendChannel<List<T>>,
    batch: MutableList<T>
  ) {
    output.send(batch.toList())
    logger.debug("Sent a batch of size ${batch.size}")
    batch.clear()
  }

}
