/*
 * Exposes a no-argument agent tool that reads logcat from the one running device, keeps messages
 * whose header application ID matches the current package, and returns those not returned before.
 * A per-session timestamp, kept in a map on this singleton, marks the newest message already
 * returned and advances only on success. No matching messages, or none newer than that timestamp,
 * produce an error response.
 */
package com.android.studio.ml.device

import com.android.adblib.serialNumber
import com.android.sdklib.AndroidApiLevel
import com.android.sdklib.deviceprovisioner.DeviceHandle
import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.icons.AndroidToolIcon
import com.android.tools.idea.logcat.message.LogcatMessage
import com.android.tools.idea.logcat.service.LogcatService
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult

import java.time.Duration

import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapConcat

import org.jetbrains.annotations.Nls

@ToolDescription(summary = "Retrieves the current application's logs from the device using logcat.")
@ToolResult("The last 1000 log entries since the previous invocation of this tool.")
object LogcatTool : Tool<NoArgs> {
  override val name: String = "read_logcat"
  override val icon: AndroidToolIcon = AndroidToolIcon.LOGCAT

  @Nls
  override fun getRunningDisplayText(args: NoArgs): String =
    StudioGeminiBundle.message("studio.bot.agent.tool.logcat.running")

  @Nls
  override fun getCompletedDisplayText(args: NoArgs): String =
    StudioGeminiBundle.message("studio.bot.agent.tool.logcat.completed")

  // Per-session state, keyed by the session id of the invocation.
  private val toolState: MutableMap<String, LogcatToolState> = mutableMapOf()

  /**
   * Invocations without a context or session id all share one entry, and state is created lazily
   * on first lookup.
   */
  fun getLogcatToolState(invocationContext: InvocationContext?): LogcatToolState {
    return toolState.computeIfAbsent(invocationContext?.sessionId.orEmpty()) { LogcatToolState() }
  }

  override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler {
    return object : ToolHandler {
      override suspend fun handle(): Response =
        context.project.currentRunningDevices().withExactlyOneDevice { this.handle(it) }

      private suspend fun handle(device: DeviceHandle): Response {
        val toolState = getLogcatToolState(context.invocationContext)
        val lastReadTimestamp = toolState.lastLogTimestamp

        val applicationId =
          context.currentPackageName()
            ?: return Response.error(
              "Unable to determine the current application ID. " +
                "Select the run configuration of the running app.",
              Response.ToolExecutionStatus.ERROR_OCCURRED,
            )

        val serialNumber =
          device.state.connectedDevice?.serialNumber
            ?: return Response.error(
              "Device disconnected unexpectedly",
              Response.ToolExecutionStatus.ERROR_OCCURRED,
            )

        val logcatService = LogcatService.getInstance(context.project)
        // Falls back to an API level of (0, 0) when the device reports no Android version.
        val logcat =
          logcatService.readLogcat(
            serialNumber,
            device.state.properties.androidVersion?.androidApiLevel ?: AndroidApiLevel(0, 0),
            Duration.ZERO,
          )

        // Only keep the messages of the current application.
        val logs =
          logcat.flatMapConcat { it.asFlow() }.filter { it.header.applicationId == applicationId }

        // The cut to the 1000 most recent matching messages comes before the timestamp filter, so
        // one call never returns more than 1000 lines even if more arrived since the last call.
        val last1000: List<LogcatMessage> = logs.takeLast(1000)

        // Strictly greater: with a saved timestamp of T5 and messages at T4, T5 and T6, only T6
        // counts as new, so a later message sharing exactly T5 is also skipped.
        val newOnly = last1000.filter { it.header.timestamp > lastReadTimestamp }

        return when {
          // Checked first so that having no matching messages at all gets its own error naming the
          // application ID.
          last1000.isEmpty() ->
            Response.error(
              "No log messages for the application ID of the current run configuration: $applicationId",
              Response.ToolExecutionStatus.ERROR_OCCURRED,
            )
          newOnly.isEmpty() ->
            Response.error(
              "No new log messages since previous invocation",
              Response.ToolExecutionStatus.ERROR_OCCURRED,
            )
          else -> {
            // Only here is the cut-off advanced, to the newest returned timestamp, e.g. T7 for new
            // messages at T6 and T7.
            toolState.lastLogTimestamp = newOnly.maxOf { it.header.timestamp }
            Response.success(newOnly.joinToString("\n") { it.message })
          }
        }
      }
    }
  }
}
