package com.google.tools.intellij.aiplugin.crescendo

import com.android.tools.idea.studiobot.ActionItem
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.api.services.cloudcode_pa.v1internal.model.AgentProcessingDetails
import com.google.api.services.cloudcode_pa.v1internal.model.YieldInfo
import com.intellij.openapi.components.Service

/** The IDE-side tools the server's agents may ask for, offered on a chat answer as buttons that run them. */
@Service
class AgentsToolsService {
  /** The tools a chat request offers (GenerationConfig's "TOOL_CONFIG_METADATA"): each by name, run with its arguments. */
  data class AgentsToolsConfig(val tools: Map<String, (Map<String, Any?>) -> Unit>)

  /** A button for the tool the answer's agent hands back to the IDE, when the request offered that tool. */
  @Suppress("UNUSED_PARAMETER")
  fun createMutatingOperations(
    prompt: Prompt,
    config: GenerationConfig,
    agentProcessingDetails: AgentProcessingDetails?,
    yieldInfo: YieldInfo?,
  ): List<ActionItem> {
    val name = yieldInfo?.functionName ?: return emptyList()
    val tools = (config.backendSpecificConfigData?.get("TOOL_CONFIG_METADATA") as? AgentsToolsConfig)?.tools.orEmpty()
    val tool = tools[name] ?: return emptyList()
    return listOf(ActionItem.Button(name) { tool(yieldInfo.args.orEmpty()) })
  }
}
