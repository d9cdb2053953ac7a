/*
 * Builds the Gemini-backed actions for the Compose preview, choosing for each slot between an
 * agentic action, an older action that depends on the active model's transform service, or no
 * action at all. Every factory method reads StudioFlags when it is called, so the result follows
 * the current flag state. Methods that fall back to the model ask isFeatureSupported, which
 * reaches the transform service through ActiveModelProvider. A null return leaves that slot
 * without an action, while screenshot-to-code and the agents dropdown are created unconditionally.
 */
package com.android.studio.ml.designer.compose.preview

import com.android.flags.ifEnabled
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.TransformService
import com.android.studio.ml.designer.compose.preview.agents.actions.ChangeUiAction
import com.android.studio.ml.designer.compose.preview.agents.actions.ComposePreviewAgentActionGroup
import com.android.studio.ml.designer.compose.preview.agents.actions.ComposePreviewAgentsDropdownAction
import com.android.studio.ml.designer.compose.preview.agents.actions.ComposePreviewToolbarAgentActionGroup
import com.android.studio.ml.designer.compose.preview.agents.actions.FixRenderIssuesAction
import com.android.studio.ml.designer.compose.preview.agents.actions.FixVisualLintIssuesPanelAction
import com.android.studio.ml.designer.compose.preview.agents.actions.GenerateSingleComposePreviewForFileAction
import com.android.studio.ml.designer.compose.preview.agents.actions.ScreenshotToCodeAction
import com.android.studio.ml.designer.compose.preview.transform.GenerateComposePreviewsForFileAction
import com.android.studio.ml.designer.compose.preview.transform.TransformPreviewAction
import com.android.tools.adtui.actions.DropDownAction
import com.android.tools.idea.compose.preview.ComposeStudioBotActionFactory
import com.android.tools.idea.flags.StudioFlags
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup

/** An implementation of [ComposeStudioBotActionFactory] for Gemini. */
class GeminiStudioBotActionFactory : ComposeStudioBotActionFactory {
  override fun createPreviewGenerator(): AnAction? {
    // The agentic flag takes precedence, and when it is on the transform service is never
    // consulted. When it is off and the active model lacks GENERATE_COMPOSE_PREVIEW, the result is
    // null.
    return if (StudioFlags.COMPOSE_PREVIEW_GENERATE_PREVIEW_AGENTIC.get()) {
      GenerateSingleComposePreviewForFileAction()
    } else if (isFeatureSupported(TransformService.Feature.GENERATE_COMPOSE_PREVIEW)) {
      GenerateComposePreviewsForFileAction()
    } else {
      null
    }
  }

  override fun transformPreviewAction(): AnAction? {
    // Same precedence as createPreviewGenerator: the agentic flag is checked first, then
    // MULTIMODAL_PREVIEW_TRANSFORM support on the active model, and otherwise null is returned.
    return if (StudioFlags.COMPOSE_PREVIEW_TRANSFORM_UI_WITH_AI_AGENTIC.get()) {
      ChangeUiAction()
    } else if (isFeatureSupported(TransformService.Feature.MULTIMODAL_PREVIEW_TRANSFORM)) {
      TransformPreviewAction()
    } else null
  }

  /** Create an action for fixing visual lint issues with AI agent. */
  override fun fixVisualLintIssuesAction(methodFqn: String): AnAction? {
    // ifEnabled runs the block only while the flag is on and yields null otherwise. Only the text
    // after the last dot is passed on, so "a.b.ScreenKt.MyPreview" becomes "MyPreview", and a name
    // with no dot is passed whole.
    return StudioFlags.COMPOSE_UI_CHECK_FIX_WITH_AI.ifEnabled {
      FixVisualLintIssuesPanelAction(methodFqn.substringAfterLast("."))
    }
  }

  override fun fixComposeRenderIssueAction(): AnAction? {
    // Returns null while the render-error fix flag is off.
    return StudioFlags.COMPOSE_RENDER_ERROR_FIX_WITH_AI.ifEnabled { FixRenderIssuesAction() }
  }

  override fun previewAgentsDropDownAction(): ComposePreviewAgentsDropdownAction {
    return ComposePreviewAgentsDropdownAction()
  }

  override fun previewAgentsActionGroup(): DefaultActionGroup? {
    // Creates the group when any of its three agent flags is on. Unlike the toolbar group below,
    // this check does not include the generate-preview or screenshot-to-code flags.
    return if (
      StudioFlags.COMPOSE_PREVIEW_TRANSFORM_UI_WITH_AI_AGENTIC.get() ||
        StudioFlags.COMPOSE_PREVIEW_MATCH_UI_AGENT.get() ||
        StudioFlags.COMPOSE_UI_CHECK_FIX_WITH_AI.get()
    ) {
      ComposePreviewAgentActionGroup()
    } else {
      null
    }
  }

  override fun screenshotToCodeAction(): AnAction {
    return ScreenshotToCodeAction()
  }

  override fun previewAgentsToolbarAction(): DropDownAction? {
    // Shows the toolbar group when any of five agent flags is on, a superset of the flags checked
    // for previewAgentsActionGroup.
    return if (
      StudioFlags.COMPOSE_PREVIEW_GENERATE_PREVIEW_AGENTIC.get() ||
        StudioFlags.COMPOSE_PREVIEW_SCREENSHOT_TO_CODE.get() ||
        StudioFlags.COMPOSE_PREVIEW_TRANSFORM_UI_WITH_AI_AGENTIC.get() ||
        StudioFlags.COMPOSE_PREVIEW_MATCH_UI_AGENT.get() ||
        StudioFlags.COMPOSE_UI_CHECK_FIX_WITH_AI.get()
    ) {
      ComposePreviewToolbarAgentActionGroup()
    } else {
      null
    }
  }

  private fun isFeatureSupported(feature: TransformService.Feature): Boolean {
    // Returns false when there is no current model provider or it has no transform service, so a
    // missing link counts as unsupported.
    return ActiveModelProvider.getInstance().modelProvider.value?.transformService?.supportsFeature(feature)
      ?: false
  }
}
