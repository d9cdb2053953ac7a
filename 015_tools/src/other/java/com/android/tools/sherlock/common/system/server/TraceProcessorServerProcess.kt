/*
 * Launches the trace processor wrapper binary as a child process and turns the port and token it
 * prints on stdout into a GapisConnection. The first call to connect() triggers the lazy
 * connection future, which reports ATTEMPTING_SERVER_START, starts the process through start(),
 * and maps the parsed port/token pair into a connection. That connection's close callback shuts
 * the process down. The listener receives SERVER_STARTED once the port is parsed and the exit code
 * when the process ends.
 */
package com.android.tools.sherlock.common.system.server

import com.android.tools.sherlock.common.system.common.IdeInfo
import com.android.tools.sherlock.common.system.utils.ChildProcess
import com.android.tools.sherlock.common.system.utils.FeatureFlags
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.android.tools.sherlock.common.system.utils.SherlockPathManager
import com.google.common.collect.Lists
import com.google.common.util.concurrent.ListenableFuture
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.PlatformUtils
import java.io.InputStream
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import org.jetbrains.annotations.VisibleForTesting

/**
 * This class is responsible for spawning and managing the trace-processor-server process.
 */
class TraceProcessorServerProcess(private val listener: Listener) :
  ChildProcess<Pair<Int, String>>() {

  companion object {
    const val PROCESS_NAME = "trace-processor-server"

    private val EXT = if (SystemInfo.isWindows) ".exe" else ""

    /**
     * Resolved once, on first access, from the source tree prebuilts, the Android Studio plugin
     * resources or the performance-analyzer plugin lib. Any other platform throws
     * IllegalStateException. connect() reads this before its try block, so that exception reaches
     * the caller.
     */
    private val TRACE_PROCESSOR_WRAPPER_BINARY_PATH by lazy {
      val info = IdeInfo.getInstance()
      if (SherlockPathManager.isRunningFromSources()) {
        SherlockPathManager.resolvePathFromSourcesRoot(
          "prebuilts/tools/sherlock/trace-processor-wrapper/" +
            "${SherlockPathManager.getOsDirName()}/trace-processor${EXT}"
        )
      } else if (info.isAndroidStudio()) {
        Path.of(
          SherlockPathManager.getPluginsPath(),
          "android/resources/trace_processor_server/trace-processor${EXT}",
        )
      } else if (info.isSherlockPlatform() || info.isIntellijPlatform()) {
        Path.of(
          SherlockPathManager.getPluginsPath(),
          "android-performance-analyzer/lib/trace-processor${EXT}",
        )
      } else {
        throw IllegalStateException("Unsupported platform detected: '${PlatformUtils.getPlatformPrefix()}'")
      }
    }

    private val LOG = Logger.getInstance(TraceProcessorServerProcess::class.java.name)
    /**
     * The whole line must match and the token cannot contain whitespace. For example, "Bound on
     * port '9001', using token 'ab12'" yields port 9001 and token "ab12".
     */
    private val PORT_AND_TOKEN_PATTERN =
      Pattern.compile("^Bound on port '(\\d+)', using token '(\\S+)'$", 0)
  }

  enum class TraceProcessorServerStatus(val message: String) {
    ATTEMPTING_SERVER_START("Starting $PROCESS_NAME process"),
    SERVER_STARTED("Server has started"),
  }

  /**
   * Listener for server lifecycle events.
   */
  interface Listener {
    /**
     * Called whenever the server lifecycle status changes.
     */
    fun onStatus(status: TraceProcessorServerStatus)

    /**
     * Indicates that the server has stopped with a given exit code.
     */
    fun onServerExit(code: Int)
  }

  override fun getName() = PROCESS_NAME

  /**
   * Lazy, so the process is spawned and ATTEMPTING_SERVER_START is reported only once. Every later
   * connect() waits on this same future, including one that failed.
   */
  private val connection: ListenableFuture<GapisConnection> by lazy {
    listener.onStatus(TraceProcessorServerStatus.ATTEMPTING_SERVER_START)
    MoreFutures.transform(start()) { connectionDelegate(it) }
  }

  fun connect(): GapisConnection {
    // Checked before touching the lazy future, so a missing binary never spawns a process.
    if (!TRACE_PROCESSOR_WRAPPER_BINARY_PATH.toFile().isFile) {
      return GapisConnection.NOT_CONNECTED
    }
    return try {
      // Waits at most 10 seconds. A timeout, an interruption or a failed start is logged and
      // mapped to NOT_CONNECTED.
      connection.get(10, TimeUnit.SECONDS)
    } catch (e: Exception) {
      LOG.error("Failed to get connection: $e")
      GapisConnection.NOT_CONNECTED
    }
  }

  override fun prepare(pb: ProcessBuilder) {
    val args = Lists.newArrayList<String>()
    args.add(TRACE_PROCESSOR_WRAPPER_BINARY_PATH.toString())
    args.add("--parent_pid=" + ProcessHandle.current().pid())

    if (FeatureFlags.traceProcessorUseIpv6.get()) {
      args.add("--use_ipv6")
    }

    args.add("--use_token=true")

    // The stderr threshold is lowered only while trace logging is enabled for this logger.
    if (LOG.isTraceEnabled) {
      args.add("--stderrthreshold=0")
    }

    pb.command(args)
  }

  override fun createStdoutHandler(stream: InputStream): OutputHandler<Pair<Int, String>> {
    return LoggingStringHandler(
      stream,
      LOG,
      name,
      false,
      object : StringHandler.Parser<Pair<Int, String>> {
        override fun parse(line: String): Pair<Int, String>? {
          return parsePortAndToken(
            line,
            connection::isDone,
            LOG,
          )
        }
      }
    )
  }

  @VisibleForTesting
  fun parsePortAndToken(line: String, isConnectionDone: () -> Boolean, logger: Logger): Pair<Int, String>? {
    // Once the connection future has completed, later stdout lines are ignored without matching or
    // error logging.
    if (isConnectionDone()) {
      return null
    }
    val matcher = PORT_AND_TOKEN_PATTERN.matcher(line)
    if (matcher.matches()) {
      val s = matcher.group(1)
      val port = s.toInt()
      val token = matcher.group(2)
      logger.warn("Detected trace processor wrapper server startup on port $port")
      return Pair(port, token)
    } else {
      // Any non-matching line seen before the connection completes is logged as an error and
      // yields no result.
      logger.error("Line: '$line', does not match the expected port-token log pattern.")
      return null
    }
  }

  override fun onExit(code: Int) {
    // The base class handles the exit first, then the listener is told the exit code.
    super.onExit(code)
    listener.onServerExit(code)
  }

  private fun connectionDelegate(result: Pair<Int, String>): GapisConnection {
    val port = result.first
    val token = result.second
    listener.onStatus(TraceProcessorServerStatus.SERVER_STARTED)
    val addr = if (FeatureFlags.traceProcessorUseIpv6.get()) "[::1]:$port" else "127.0.0.1:$port"
    return GapisConnection.create(addr, token) { shutdown() }
  }
}
