/*
 * Runs a shell command for the agent once the user grants the execute permission, and streams its
 * output to the chat's terminal view. handle() asks for permission and starts the process on an IO
 * thread. A reader thread then copies each chunk of output both into a buffer for the final result
 * and into a queue that the view's TtyConnector drains. After the process ends or times out,
 * handle() returns the result as JSON, and the state and status flows carry approval, activity and
 * outcome to the view.
 */
package com.google.aiplugin.agents.tools.execute

import com.google.aiplugin.agents.DefaultToolStateWithApproval
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolStateWithApproval
import com.google.aiplugin.agents.getAndWaitForPermission
import com.google.aiplugin.agents.permissions.SharedPermissions
import com.google.aiplugin.agents.permissions.ShellDialect
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.gson.Gson
import com.intellij.openapi.util.SystemInfo
import com.jediterm.terminal.TtyConnector
import java.io.File
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.runInterruptible

/**
 * Runs a run_shell_command call: asks the execute permission, then runs the command in the chosen shell
 * (bash -c, or sh) in its directory, its output and error streams merged, and answers a [RunShellCommandResult].
 */
class RunShellCommandHandler(
  val context: ToolContext,
  val args: RunShellCommandArgs,
  override val approvalProvider: SettableApprovalProvider? = context.userApprovalProvider as? SettableApprovalProvider,
) : RunShellStateProvider.Active {
  override val command: String = args.command
  override val directory: String = args.directory
  override val description: String = args.description
  override val interactive: Boolean = args.interactive
  override val uiState: MutableMap<String, Any> = ConcurrentHashMap()
  override val approvalRationale: String? = null

  private val _state = MutableStateFlow(DefaultToolStateWithApproval(true))
  override val state: StateFlow<ToolStateWithApproval> = _state.asStateFlow()
  /**
   * Stays Unknown through the approval step and is Waiting while the command runs. It then takes
   * one of the three final values at the end of handle().
   */
  private val _status = MutableStateFlow(Status.Unknown)
  override val status: StateFlow<Status> = _status.asStateFlow()
  /** The process's output as it comes (no pseudo-terminal here: what is typed goes to its input). */
  private val _ttyConnector = MutableStateFlow<TtyConnector?>(null)
  override val ttyConnector: StateFlow<TtyConnector?> = _ttyConnector.asStateFlow()
  /**
   * Written on the IO thread that starts the process and read by cancel() from any thread. Before
   * the process starts it is null, and cancel() does nothing.
   */
  @Volatile private var process: Process? = null

  override fun cancel() {
    process?.destroy()
  }

  override fun stopWaiting() = cancel()

  override suspend fun handle(): Response {
    val workDir = args.directory.ifBlank { context.project.basePath ?: "." }
    val request = SharedPermissions.EXECUTE_PERMISSION.request(args.command, ShellDialect.default(), workDir)
    // Every approval status the request passes through is copied into the state, so the view can
    // show it.
    val approval = getAndWaitForPermission(context, request) { _state.value = _state.value.copy(approvalStatus = it) }
    if (approval == ApprovalStatus.Rejected) {
      _state.value = DefaultToolStateWithApproval(false, ApprovalStatus.Rejected)
      return Response.error("User rejected the command.", Response.ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL)
    }
    _status.value = Status.Waiting
    // "sh" selects sh -c on any system. Otherwise Windows runs PowerShell and other systems run
    // bash -c, and the whole command line is the one argument after the flag.
    val shell = if (args.shell == "sh") listOf("sh", "-c") else if (SystemInfo.isWindows) listOf("powershell.exe", "-NoProfile", "-Command") else listOf("bash", "-c")
    val result = runInterruptible(Dispatchers.IO) {
      // Standard error is merged into standard output, which is why the result reports stderr as
      // captured in stdout.
      val started = ProcessBuilder(shell + args.command).directory(File(workDir)).redirectErrorStream(true).start()
      process = started
      // Without interactive input, the process's standard input is closed at once, so a command
      // that reads it sees end of input.
      if (!args.interactive) started.outputStream.close()
      // The output's pieces for the terminal view, ended by an empty one; the process never waits for the view.
      val pieces = LinkedBlockingDeque<String>()
      _ttyConnector.value = object : TtyConnector {
        override fun read(buffer: CharArray, offset: Int, length: Int): Int {
          val piece = pieces.takeFirst()
          // An empty piece marks the end of the stream. It is put back so that every later read
          // also returns -1.
          if (piece.isEmpty()) return (-1).also { pieces.putFirst(piece) }
          val count = minOf(length, piece.length)
          piece.toCharArray(buffer, offset, 0, count)
          // A piece longer than the buffer is split. With "hello" and a length of 3, this returns
          // 3 and leaves "lo" first in the queue.
          if (count < piece.length) pieces.putFirst(piece.substring(count))
          return count
        }
        override fun write(string: String) = started.outputStream.run { write(string.toByteArray()); flush() }
      }
      val output = StringBuilder()
      val startedAt = System.currentTimeMillis()
      val reading = Thread {
        runCatching {
          started.inputStream.bufferedReader().use { reader ->
            val buffer = CharArray(4096)
            while (true) {
              val read = reader.read(buffer)
              if (read < 0) break
              synchronized(output) { output.appendRange(buffer, 0, read) }
              pieces.put(String(buffer, 0, read))
            }
          }
        }
      }.apply { isDaemon = true; start() }
      val finished = started.waitFor(defaultTimeoutMillis, TimeUnit.MILLISECONDS)
      if (!finished) started.destroyForcibly()
      // Waits for the reader only for the rest of the timeout, and at least 1 ms because join(0)
      // would wait forever. For example, 9990 ms used of 10000 leaves 10.
      reading.join(maxOf(1L, defaultTimeoutMillis - (System.currentTimeMillis() - startedAt)))
      pieces.put("")
      RunShellCommandResult(
        command = args.command,
        directory = workDir,
        stdout = synchronized(output) { output.toString() }.collapseCarriageReturns().stripAnsi().truncateMiddle().ifEmpty { EMPTY_OUTPUT },
        stderr = CAPTURED_IN_STDOUT,
        error = if (finished) "(none)" else "timed out",
        exitCode = if (finished) started.exitValue().toString() else "(none)",
        signal = "(none)",
        backgroundPids = "(none)",
        processGroupPgid = "(none)",
      )
    }
    // A timed-out run has no exit code, so "(none)" maps to Interrupted. Any other non-zero code
    // maps to FinishedWithErrors.
    _status.value = when (result.exitCode) {
      "0" -> Status.FinishedSuccessfully
      "(none)" -> Status.Interrupted
      else -> Status.FinishedWithErrors
    }
    _state.value = _state.value.copy(isActive = false)
    return Response.success(Gson().toJson(result))
  }
}
