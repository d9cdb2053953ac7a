package com.android.tools.asfp.soong

import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors

// Default worker count for [parallelMap]: the CPU count, clamped to 1..8.
internal val PARALLELISM: Int =
  Runtime.getRuntime().availableProcessors().coerceIn(1, 8)

// Maps the list in chunks of [chunk] items on a pool of up to [threads] daemon
// threads, keeping the input order. Small inputs or a single thread are mapped
// on the calling thread. [transform] should be interruptible: the pool is shut
// down with shutdownNow() once the results are collected or a chunk fails.
fun <T, R> List<T>.parallelMap(
  chunk: Int,
  threads: Int = PARALLELISM,
  transform: (T) -> R,
): List<R> {
  // One chunk or one thread gains nothing from a pool, so this runs inline.
  if (threads <= 1 || size <= chunk) return map(transform)
  // At most one thread per chunk: 10 items in chunks of 4 make 3 chunks, so 3 threads even when 8
  // are allowed.
  val pool = Executors.newFixedThreadPool(minOf(threads, (size + chunk - 1) / chunk)) { job ->
    Thread(job, "asfp worker").apply { isDaemon = true }
  }
  try {
    val futures = chunked(chunk).map { part ->
      pool.submit(Callable {
        part.map { item ->
          if (Thread.interrupted()) throw InterruptedException()
          // An IOException raised while the worker is interrupted is reported
          // as an InterruptedException, so it reads as cancellation.
          try {
            transform(item)
          } catch (e: IOException) {
            if (Thread.currentThread().isInterrupted)
              throw InterruptedException(e.toString()).apply { initCause(e) }
            throw e
          }
        }
      })
    }
    val out = ArrayList<R>(size)
    // Results are read in submit order, so the output keeps the input order.
    for (f in futures) {
      try {
        out += f.get()
      } catch (e: ExecutionException) {
        // Rethrows the worker's own exception rather than the wrapper.
        throw e.cause ?: e
      }
    }
    return out
  } finally {
    pool.shutdownNow()
  }
}
