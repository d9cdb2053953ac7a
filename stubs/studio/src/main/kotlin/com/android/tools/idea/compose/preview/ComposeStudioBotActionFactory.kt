// Stand-in for the host's ComposeStudioBotActionFactory: the AI plug-in's actions that the Compose preview offers (its
// toolbar's generator, transform and agents actions, and the preview issue panel's accessibility and visual lint fixes),
// from the one implementation registered on the extension point.
package com.android.tools.idea.compose.preview

import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintRenderIssue
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.extensions.ExtensionPointName

interface ComposeStudioBotActionFactory {
  fun createPreviewGenerator(): AnAction?

  fun transformPreviewAction(): AnAction?

  /** The action that fixes [visualLintIssues] (the UI check's accessibility issues), or null. */
  fun fixComposeAccessibilityAction(visualLintIssues: List<VisualLintRenderIssue>): AnAction?

  /** The action that fixes the UI check's [visualLintIssues] of the selected preview, or null. */
  fun fixVisualLintIssuesAction(visualLintIssues: List<VisualLintRenderIssue>): AnAction? = null

  fun alignUiToTargetImageAction(): AnAction?

  fun previewAgentsDropDownAction(): AnAction?

  companion object {
    val EP_NAME = ExtensionPointName<ComposeStudioBotActionFactory>("com.android.tools.idea.compose.preview.composeStudioBotActionFactory")
  }
}
