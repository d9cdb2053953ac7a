package com.android.tools.sherlock.common.system.server

import com.google.common.util.concurrent.ListenableFuture
import com.google.gapid.proto.service.Service
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Maintains a heartbeat with the given [client] at the given [interval]. [target] is used for
 * logging. Failed pings are logged, but don't cause termination.
 */
internal class Heartbeat private constructor(
  private val target: String,
  private val client: Client.GapidClientGrpc,
  private val interval: Duration
) : Thread() {
  companion object {
    private val LOG = Logger.getInstance(Heartbeat::class.java.getName())
    private val ERROR_LOG_INTERVAL = 10.seconds
  }

  private var errorCount = 0
  private var timeLastErrorLogged = 0L

  private val pingFutureLock = Any()
  private lateinit var pingFuture: ListenableFuture<Service.PingResponse>

  override fun run() {
    try {
      while (true) {
        try {
          // The ping is created under the lock so that interrupt() cancels the request that is
          // actually in flight, and awaited outside it. The wait is capped at one interval, and a timeout counts
          // as a failed beat rather than ending the loop.
          val future = synchronized(pingFutureLock) {
            pingFuture = client.ping(Service.PingRequest.getDefaultInstance())
            pingFuture
          }
          future.get(interval.inWholeMilliseconds, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
          when (e) {
            is ExecutionException,
            is TimeoutException -> {
              errorCount++
              val elapsedTimeMs = System.currentTimeMillis() - timeLastErrorLogged
              // Warnings are throttled to one per 10 seconds. errorCount still counts the failures
              // that are not logged, so each message reports the running total. The first failure
              // always logs because timeLastErrorLogged starts at 0.
              if (elapsedTimeMs > ERROR_LOG_INTERVAL.inWholeMilliseconds) {
                LOG.warn("Heartbeat ping has failed ${errorCount}x since startup for server at $target")
                timeLastErrorLogged = System.currentTimeMillis()
              }
            }
            is InterruptedException -> {
              // Cancel the outstanding ping before leaving the loop.
              synchronized(pingFutureLock) { pingFuture.cancel(true) }
              break
            }
            else -> {}
          }
        }
        // An interrupt during this sleep ends the loop through the outer catch.
        sleep(interval.inWholeMilliseconds)
      }
    } catch (e: InterruptedException) {
      LOG.warn("Heartbeat exiting for server at $target due to interruption: $e")
    }
  }

  // Using `interrupt()` to stop the Heartbeat thread will not terminate the thread until the
  // gRPC request is completed regardless of the implementation of `run`.
  // This implementation of `interrupt()` instead manually cancels this task's
  // relevant gRPC request, PingRequest from `run()`, to promptly terminate the Heartbeat thread
  // when `interrupt()` is called by an external party.
  override fun interrupt() {
    try {
      synchronized(pingFutureLock) {
        // interrupt() may run before run() has issued a ping, when the lateinit future is still
        // unset.
        if (this::pingFuture.isInitialized) {
          pingFuture.cancel(true)
        }
      }
    } finally {
      // This is in finally so the interrupt flag is set even if cancel throws.
      super.interrupt()
    }
  }
}
