/*
 * Decides which Gemini actions the Compose preview offers, with one factory method per kind of
 * action. The generation and transform methods return an agentic action when its Studio flag is
 * on. Otherwise they fall back to a transform-service action when the active model supports the
 * matching feature, and they return null when neither holds, so no action is offered. Both fix
 * actions depend on one shared flag, while the align and dropdown actions are always created.
 */
package com.android.studio.ml.designer.compose.preview

import com.android.flags.ifEnabled
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.TransformService
import com.android.studio.ml.designer.compose.preview.agents.actions.AlignUiToTargetImageAction
import com.android.studio.ml.designer.compose.preview.agents.actions.ComposePreviewAgentsDropdownAction
import com.android.studio.ml.designer.compose.preview.agents.actions.FixAccessibilityIssueAction
import com.android.studio.ml.designer.compose.preview.agents.actions.FixVisualLintIssuesAction
import com.android.studio.ml.designer.compose.preview.agents.actions.GenerateComposePreviewsForFileAction
import com.android.studio.ml.designer.compose.preview.agents.actions.TransformPreviewAction
import com.android.studio.ml.designer.compose.preview.agents.actions.GenerateComposePreviewsForFileAction as GenerateComposePreviewsForFileTransformService
import com.android.studio.ml.designer.compose.preview.agents.actions.TransformPreviewAction as TransformPreviewActionTransformService
import com.android.tools.idea.compose.preview.ComposeStudioBotActionFactory
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintRenderIssue
import com.intellij.openapi.actionSystem.AnAction

/**
 * Contribute Gemini specific actions here
 */
class GeminiStudioBotActionFactory : ComposeStudioBotActionFactory {
  override fun createPreviewGenerator(): AnAction? {
    return when {
      // The agentic flag is checked first, so it takes priority even when the model also supports
      // the feature.
      StudioFlags.COMPOSE_PREVIEW_GENERATE_PREVIEW_AGENTIC.get() -> GenerateComposePreviewsForFileAction()
      // This alias names the same class as the agentic branch, so both branches build the same
      // type of action.
      isFeatureSupported(TransformService.Feature.GENERATE_COMPOSE_PREVIEW) -> GenerateComposePreviewsForFileTransformService()
      else -> null
    }
  }

  override fun transformPreviewAction(): AnAction? {
    return when {
      StudioFlags.COMPOSE_PREVIEW_TRANSFORM_UI_WITH_AI_AGENTIC.get() -> TransformPreviewAction()
      isFeatureSupported(TransformService.Feature.MULTIMODAL_PREVIEW_TRANSFORM) -> TransformPreviewActionTransformService()
      else -> null
    }
  }

  override fun fixComposeAccessibilityAction(visualLintIssues: List<VisualLintRenderIssue>): AnAction? {
    // The issue list is passed through as given, and this same flag also gates
    // fixVisualLintIssuesAction.
    return StudioFlags.COMPOSE_UI_CHECK_FIX_WITH_AI.ifEnabled {
      FixAccessibilityIssueAction(visualLintIssues)
    }
  }

  override fun fixVisualLintIssuesAction(visualLintIssues: List<VisualLintRenderIssue>): AnAction? {
    return StudioFlags.COMPOSE_UI_CHECK_FIX_WITH_AI.ifEnabled { FixVisualLintIssuesAction(visualLintIssues) }
  }

  override fun alignUiToTargetImageAction(): AnAction {
    return AlignUiToTargetImageAction()
  }

  override fun previewAgentsDropDownAction(): AnAction {
    return ComposePreviewAgentsDropdownAction()
  }

  private fun isFeatureSupported(feature: TransformService.Feature): Boolean {
    // The result is false when there is no active model provider, when that provider has no
    // transform service, or when the service reports that the feature is unsupported.
    return ActiveModelProvider.getInstance().modelProvider.value?.let { modelProvider ->
      modelProvider.transformService?.supportsFeature(feature)
    } ?: false
  }
}
