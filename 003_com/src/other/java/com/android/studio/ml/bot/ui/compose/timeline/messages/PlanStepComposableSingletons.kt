/*
 * Renders the header of an animated content area from a ThinkerState, inside a Box aligned to the
 * center start. A tool call shows its icon and a title built from the tool, its parsed arguments
 * and its response. A thought shows its latest chunk as a thought title.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.android.studio.ml.bot.ui.compose.components.agent.getToolDisplayText
import com.google.aiplugin.agents.icons.AgentCoreIconsCompose

/**
 * Because the lambda is stored in an object field, it is created once and shared by every caller.
 */
internal object PlanStepComposableSingletons {
    /**
     * Header content for the current thinker state: the running tool call, the current thought,
     * or nothing.
     */
    internal val lambda723476116: @Composable AnimatedContentScope.(ThinkerState) -> Unit = { state ->
        Box(contentAlignment = Alignment.CenterStart) {
            when (state) {
                is ThinkerState.CallingTool -> {
                    // The call is read once, so the icon and the title both come from the same
                    // tool call.
                    val toolCall = state.toolCall
                    // Tools without their own icon fall back to the generic tool-call icon.
                    val icon = toolCall.tool.icon?.icon
                        ?: KeyedIcon(AgentCoreIconsCompose.ToolCalls.Generic)
                    // The title is built from the tool's parsed arguments and response as well as
                    // the tool itself.
                    ToolIconAndTitle(
                        icon,
                        getToolDisplayText(toolCall.tool, toolCall.parsedArgs, toolCall.response),
                        true,
                        animate = true,
                    )
                }
                is ThinkerState.Thinking -> ThoughtTitle(state.chunk, true, null)
                // This state emits nothing, so an empty Box is still laid out.
                ThinkerState.None -> {}
            }
        }
    }
}
