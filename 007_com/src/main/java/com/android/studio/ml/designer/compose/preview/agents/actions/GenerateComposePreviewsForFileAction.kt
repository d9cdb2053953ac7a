/*
 * The agent-based form of the action that generates previews for a whole file: it gives the base
 * class an AgentBasedComposePreviewGenerator and requires both the generate-all-for-file flag and
 * the agentic-preview flag, which it shares with the single-preview action.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.designer.compose.preview.agents.AgentBasedComposePreviewGenerator
import com.android.tools.idea.flags.StudioFlags

/**
 * Generates @Previews for the Compose Functions in a file using an agent.
 */
class GenerateComposePreviewsForFileAction :
  com.android.studio.ml.designer.compose.preview.GenerateComposePreviewsForFileAction(
    AgentBasedComposePreviewGenerator()
  ) {

  override fun isActionFlagEnabled(): Boolean =
    StudioBotFlags.getInstance().isComposePreviewGenerateAllPreviewsForFileEnabled() && StudioFlags.COMPOSE_PREVIEW_GENERATE_PREVIEW_AGENTIC.get()
}
