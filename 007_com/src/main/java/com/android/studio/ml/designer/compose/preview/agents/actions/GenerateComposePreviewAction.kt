/*
 * The agent-based form of the single-preview generation action: it gives the base class an
 * AgentBasedComposePreviewGenerator and is enabled only when both the preview-generation flag and
 * the agentic-preview flag are on.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.designer.compose.preview.agents.AgentBasedComposePreviewGenerator
import com.android.tools.idea.flags.StudioFlags

/**
 * Generates a single @Preview for a Compose Function using an agent.
 */
class GenerateComposePreviewAction :
  com.android.studio.ml.designer.compose.preview.GenerateComposePreviewAction(
    AgentBasedComposePreviewGenerator()
  ) {

  override fun isActionFlagEnabled(): Boolean = StudioBotFlags.getInstance().isComposePreviewGeneratePreviewEnabled() && StudioFlags.COMPOSE_PREVIEW_GENERATE_PREVIEW_AGENTIC.get()
}
