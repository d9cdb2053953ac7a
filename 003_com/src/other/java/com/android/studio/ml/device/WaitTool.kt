/*
 * Pauses the agent for a requested number of seconds and then reports success. The handler
 * suspends with a coroutine delay rather than blocking a thread, and both display texts come from
 * message bundle keys formatted with the same seconds value.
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

@ToolDescription(summary = "Use this to to wait certain number of seconds. Upon completion, the specific " +
                            "number of seconds would have passed", examples = ["wait 1"
])
class WaitTool() : Tool<WaitArgs> {
  override val name = "wait_tool"
  override val icon = AndroidToolIcon.TIMER

  override fun getRunningDisplayText(args: WaitArgs) = StudioGeminiBundle.message("studio.bot.agent.tool.wait.running", args.seconds)

  override fun getCompletedDisplayText(args: WaitArgs) = StudioGeminiBundle.message("studio.bot.agent.tool.wait.completed", args.seconds)

  override fun createHandler(context: ToolContext, args: WaitArgs): ToolHandler {
    return object : ToolHandler {
      override suspend fun handle(): Response {
        // Seconds become Long before being scaled to milliseconds, so the product is computed in
        // Long arithmetic; for example, 3 seconds becomes a 3000 ms delay.
        delay(args.seconds.toLong() * 1000)
        return Response.success("Waited ${args.seconds} seconds")
      }
    }
  }
}
