// Stand-in for the host's VisualLintService: the visual lint analysis of a render. The host runs its analyzers over
// layoutlib's views; this stand-in checks the render's root views (what the hierarchy parser read) with two plain rules
// of the UI check: an element given `contentDescription = null` has no description for screen readers, and a clickable
// one (an `onClick`, or a `clickable` modifier) whose modifier makes it smaller than 48dp is a small touch target.
package com.android.tools.idea.uibuilder.visual.visuallint

import com.android.ide.common.rendering.api.ViewInfo
import com.android.tools.idea.common.model.NlModel
import com.android.tools.rendering.RenderResult
import com.android.tools.visuallint.VisualLintBaseConfigIssues
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project

class VisualLintService(private val project: Project) {
  /** Puts the issues of [result]'s views, as rendered for [model], into [issueProvider]. */
  fun analyzeAfterModelUpdate(issueProvider: VisualLintIssueProvider, result: RenderResult, model: NlModel,
                              baseConfigIssues: VisualLintBaseConfigIssues, runningInBackground: Boolean) {
    fun visit(view: ViewInfo) {
      val arguments = (view.accessibilityObject as? Map<*, *>).orEmpty()
      val width = view.right - view.left
      val height = view.bottom - view.top
      val clickable = "onClick" in arguments || arguments["modifier"].toString().contains(".clickable")
      if (arguments["contentDescription"] == "null") {
        issueProvider.addIssue(issue(view, model, "Missing content description",
                                     "`${view.className}` has no content description, so screen readers cannot describe it."))
      }
      if (clickable && (width in 1 until MIN_TOUCH_TARGET_DP || height in 1 until MIN_TOUCH_TARGET_DP)) {
        issueProvider.addIssue(issue(view, model, "Touch target size too small",
                                     "`${view.className}` is ${width}dp x ${height}dp, smaller than the ${MIN_TOUCH_TARGET_DP}dp x ${MIN_TOUCH_TARGET_DP}dp a touch target needs."))
      }
      view.children.forEach(::visit)
    }
    result.rootViews.forEach(::visit)
  }

  private fun issue(view: ViewInfo, model: NlModel, summary: String, description: String): VisualLintRenderIssue {
    val place = view.cookie as? OpenFileDescriptor
    val text = place?.let { runReadAction { FileDocumentManager.getInstance().getDocument(it.file)?.text } ?: String(it.file.contentsToByteArray()) }
    val line = text?.let { it.substring(0, place.offset.coerceIn(0, it.length)).count { c -> c == '\n' } } ?: 0
    return VisualLintRenderIssue(summary, description, listOfNotNull(place?.file), navigatable = place, lineNumber = line,
                                 componentSignature = text?.lines()?.getOrNull(line)?.trim(), models = setOf(model))
  }

  companion object {
    private const val MIN_TOUCH_TARGET_DP = 48

    @JvmStatic fun getInstance(project: Project): VisualLintService = project.getService(VisualLintService::class.java)
  }
}
