/*
 * Provides an agent tool that pauses for a requested number of seconds between device
 * interactions. The framework asks the singleton for display text and a handler, and the handler
 * suspends for the given seconds and then reports success.
 */
package com.android.studio.ml.device

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.icons.AndroidToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import kotlinx.coroutines.delay
import org.jetbrains.annotations.Nls

const val WAIT_NAME = "wait_tool"

@ToolDescription(
    summary =
    """
      Use this to wait certain number of seconds when interacting with a device.
      This tool only works and should only be used when interacting with a device, when the next operation should be delayed.
      It should not be used in general to wait for other events in the IDE or user actions.
      Upon completion, the specific number of seconds would have passed
    """,
    examples = ["wait 1"])
/**
 * Stateless singleton, so one instance serves every call and all per-call data arrives through
 * WaitArgs.
 */
object WaitTool : Tool<WaitArgs> {

  override val name: String = WAIT_NAME
  override val icon: AndroidToolIcon = AndroidToolIcon.TIMER

  override fun getRunningDisplayText(args: WaitArgs): @Nls String =
    StudioGeminiBundle.message(
        "studio.bot.agent.tool.wait.running",
        args.seconds)

  override fun getCompletedDisplayText(args: WaitArgs): @Nls String =
    StudioGeminiBundle.message(
      "studio.bot.agent.tool.wait.completed",
      args.seconds)

  override fun createHandler(
    context: ToolContext,
    args: WaitArgs
  ): ToolHandler {
    return object : ToolHandler {
      override suspend fun handle(): Response {
        // Seconds become milliseconds, so 3 gives 3000. The delay suspends without blocking a
        // thread and returns at once for zero or negative values. If the coroutine is cancelled it
        // throws, so no success response is returned.
        delay(args.seconds * 1000L)
        return Response.success("Finished waiting for ${args.seconds} seconds. We may continue next operation.")
      }
    }
  }
}
