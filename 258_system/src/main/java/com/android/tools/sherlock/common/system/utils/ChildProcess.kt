package com.android.tools.sherlock.common.system.utils

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.intellij.openapi.diagnostic.Logger
import java.io.InputStream
import kotlin.concurrent.thread

/**
 * A child process whose start yields a value of type [T] read from its standard output (for a
 * server, the port it bound). The process is prepared and started on a background thread, so
 * [start] returns at once.
 */
abstract class ChildProcess<T> {
  companion object {
    private val LOG = Logger.getInstance(ChildProcess::class.java)
  }

  abstract val name: String

  @Volatile private var process: Process? = null

  protected abstract fun prepare(pb: ProcessBuilder)

  protected abstract fun createStdoutHandler(stream: InputStream): OutputHandler<T>

  /** Starts the process; the future completes with the first value the stdout handler parses. */
  fun start(): ListenableFuture<T> {
    val result = SettableFuture.create<T>()
    thread(name = "$name-start", isDaemon = true) {
      try {
        val pb = ProcessBuilder()
        prepare(pb)
        val started = pb.start()
        process = started
        LoggingStringHandler<T>(started.errorStream, LOG, "$name stderr", true, null).start(SettableFuture.create())
        createStdoutHandler(started.inputStream).start(result)
        val code = started.waitFor()
        result.setException(IllegalStateException("$name exited with code $code before it was ready"))
        onExit(code)
      } catch (e: Exception) {
        result.setException(e)
      }
    }
    return result
  }

  /** Ends the process, if it runs. */
  fun shutdown() {
    process?.destroy()
  }

  protected open fun onExit(code: Int) {
    LOG.info("$name exited with code $code")
  }

  /** Reads one output stream of the process on its own thread. */
  abstract class OutputHandler<T>(protected val stream: InputStream) {
    fun start(result: SettableFuture<T>) {
      thread(isDaemon = true) { handle(result) }
    }

    protected abstract fun handle(result: SettableFuture<T>)
  }

  /** Hands each line to [parser]; the first value it returns completes the start. */
  open class StringHandler<T>(stream: InputStream, private val parser: Parser<T>?) : OutputHandler<T>(stream) {
    interface Parser<T> {
      fun parse(line: String): T?
    }

    override fun handle(result: SettableFuture<T>) {
      stream.bufferedReader().forEachLine { line ->
        onLine(line)
        parser?.parse(line)?.let { result.set(it) }
      }
    }

    protected open fun onLine(line: String) {}
  }

  /** A [StringHandler] that also logs each line under [name], as a warning when [isError]. */
  class LoggingStringHandler<T>(
    stream: InputStream,
    private val logger: Logger,
    private val name: String,
    private val isError: Boolean,
    parser: Parser<T>?,
  ) : StringHandler<T>(stream, parser) {
    override fun onLine(line: String) {
      if (isError) logger.warn("[$name] $line") else logger.info("[$name] $line")
    }
  }
}
