/*
 * Launches the trace-processor binary as a child process, watches its stdout for the line
 * announcing a port and token, and turns that pair into a gRPC connection. Calling connect()
 * triggers the lazy connection future, which calls start(). prepare() builds the command line, and
 * the stdout handler passes each line to parsePortAndToken until the future completes. Status
 * changes and the process exit code are reported to the listener. Feature flags choose between
 * IPv6 and IPv4, and between tying the server's lifetime to this process's pid or to a fixed
 * timeout.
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
import org.jetbrains.annotations.VisibleForTesting
import java.io.InputStream
import java.lang.management.ManagementFactory
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.time.Duration.Companion.seconds

/**
 * Starts and manages the trace-processor-server process and provides a connection to it.
 */
class TraceProcessorServerProcess(private val listener: Listener) :
  ChildProcess<Pair<Int, String>>() {
  companion object {
    const val PROCESS_NAME = "trace-processor-server"

    private val EXT = if (SystemInfo.isWindows) ".exe" else ""

    /**
     * Resolved once, on first use. The branches are tried in order, so running from sources takes
     * precedence over IDE detection. An unrecognized platform makes the initializer throw.
     */
    private val TRACE_PROCESSOR_WRAPPER_BINARY_PATH by lazy {
      val ideInfo = IdeInfo.getInstance()
      val path =
        when {
          SherlockPathManager.isRunningFromSources() ->
            SherlockPathManager.resolvePathFromSourcesRoot(
              "prebuilts/tools/sherlock/trace-processor-wrapper/" +
                SherlockPathManager.osDirName +
                "/trace-processor" +
                EXT
            )
          ideInfo.isAndroidStudio() ->
            java.nio.file.Path.of(
              SherlockPathManager.pluginsPath,
              "android/resources/trace_processor_server/trace-processor$EXT"
            )
          ideInfo.isSherlockPlatform() || ideInfo.isIntellijPlatform() ->
            java.nio.file.Path.of(
              SherlockPathManager.pluginsPath,
              "android-performance-analyzer/lib/trace-processor" + EXT
            )
          else ->
            error("Unsupported platform detected: '${PlatformUtils.getPlatformPrefix()}'")
        }
      path
    }

    private val LOG = Logger.getInstance(TraceProcessorServerProcess::class.java.getName())

    // Example format: "Bound on port '9090', using token 'f518e29f-095c-4411-84e5-641125c4be87'".
    private val PORT_AND_TOKEN_PATTERN =
      Pattern.compile("^Bound on port '(\\d+)', using token '(\\S+)'$")
    // True if the IDE is run via debugging; used to pick a longer server timeout.
    private val isDebugMode =
      ManagementFactory.getRuntimeMXBean().inputArguments.any {
        it.startsWith("-agentlib:jdwp") || it.startsWith("-Xdebug")
      }

    // 10 minute timeout if in debug mode, 10 seconds otherwise.
    private val SERVER_TIMEOUT = if (isDebugMode) 600.seconds else 10.seconds
  }

  interface Listener {
    fun onStatus(status: TraceProcessorServerProcess.TraceProcessorServerStatus)
    fun onServerExit(code: Int)
  }

  enum class TraceProcessorServerStatus(val message: String) {
    ATTEMPTING_SERVER_START("Starting $PROCESS_NAME process"),
    SERVER_STARTED("Server has started");
  }

  override val name: String
    get() = PROCESS_NAME

  /**
   * Being lazy, start() runs at most once per instance, and later connect() calls reuse the same
   * future. ATTEMPTING_SERVER_START is reported before the process starts, and SERVER_STARTED only
   * after the port/token pair arrives. The connection's shutdown callback shuts this process down.
   */
  private val connection: ListenableFuture<GapisConnection> by lazy {
    listener.onStatus(TraceProcessorServerStatus.ATTEMPTING_SERVER_START)

    MoreFutures.transform(start()) {
      val port = it.first
      val token = it.second
      listener.onStatus(TraceProcessorServerStatus.SERVER_STARTED)
      val addr =
        if (FeatureFlags.traceProcessorUseIpv6.get()) {
          "[::1]:$port"
        } else {
          "127.0.0.1:$port"
        }
      GapisConnection.create(addr, token) { shutdown() }
    }
  }

  /** Returns the gRPC connection, or [GapisConnection.NOT_CONNECTED] if it can't be obtained. */
  fun connect(): GapisConnection {
    // This check runs before the connection is touched, so a missing binary never starts the
    // process.
    if (!TRACE_PROCESSOR_WRAPPER_BINARY_PATH.toFile().isFile) {
      // Return immediately if the trace processor binary does not exist.
      return GapisConnection.NOT_CONNECTED
    }
    // A timeout or a failed future is logged and mapped to NOT_CONNECTED. The lazy future is kept,
    // so a later call waits on that same future again.
    return try {
      // The entire start-up/get-port process should only take a few seconds, so a 10-second timeout
      // should be okay.
      connection.get(10, TimeUnit.SECONDS)
    } catch (e: Exception) {
      LOG.error("Failed to get connection: $e")
      GapisConnection.NOT_CONNECTED
    }
  }

  override fun prepare(pb: ProcessBuilder) {
    val args = Lists.newArrayList<String>()
    args.add(TRACE_PROCESSOR_WRAPPER_BINARY_PATH.toString())

    // With the pid check, the server-side timeout is 0 and the server is given the parent pid
    // instead. Otherwise the arguments are "--timeout 10" normally, or "--timeout 600" when a
    // debugger agent is attached.
    if (FeatureFlags.traceProcessorPidCheckEnabled.get()) {
      args.add("--timeout=0") // Server-side timeout disabled, process lifecycle monitored locally
      args.add("--parent_pid=${ProcessHandle.current().pid()}")
    } else {
      args.add("--timeout")
      args.add(SERVER_TIMEOUT.inWholeSeconds.toString())
    }

    if (FeatureFlags.traceProcessorUseIpv6.get()) {
      args.add("--use_ipv6")
    }
    args.add("--use_token=true")

    if (LOG.isTraceEnabled) {
      args.add("--stderrthreshold=0") // Print everything to stderr at all times
    }

    pb.command(args)
  }

  override fun createStdoutHandler(stream: InputStream): OutputHandler<Pair<Int, String>> =
    LoggingStringHandler(
      stream,
      LOG,
      name,
      false,
      object : StringHandler.Parser<Pair<Int, String>> {
        // Once the connection future has completed, further output lines are no longer matched and
        // only logged by the handler.
        override fun parse(line: String): Pair<Int, String>? =
          parsePortAndToken(line, connection::isDone, LOG)
      }
    )

  @VisibleForTesting
  @Throws(AssertionError::class)
  fun parsePortAndToken(
    line: String,
    isConnectionDone: () -> Boolean,
    logger: Logger
  ): Pair<Int, String>? {
    // Only perform parsing if we haven't signaled readiness over the port/token future.
    if (!isConnectionDone()) {
      val matcher = PORT_AND_TOKEN_PATTERN.matcher(line)
      if (matcher.matches()) {
        val port = Integer.parseInt(matcher.group(1))
        val token = matcher.group(2)
        logger.warn("Detected trace processor wrapper server startup on port $port")
        return Pair(port, token)
      } else {
        logger.error("Line: '$line', does not match the expected port-token log pattern.")
        return null
      }
    }
    return null
  }

  /**
   * The base class handles the exit first, and then the listener receives the exit code.
   */
  override fun onExit(code: Int) {
    super.onExit(code)
    listener.onServerExit(code)
  }
}
