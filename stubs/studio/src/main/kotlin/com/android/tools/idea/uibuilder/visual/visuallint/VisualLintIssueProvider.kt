// Stand-in for the host's VisualLintIssueProvider: where a visual lint analysis puts the issues it finds, for the UI
// check instance (the preview instance) it was asked about.
package com.android.tools.idea.uibuilder.visual.visuallint

abstract class VisualLintIssueProvider {
  private val found = mutableListOf<VisualLintRenderIssue>()
  private var uiCheckInstanceId: String? = null

  /** The issues found so far. */
  val issues: Collection<VisualLintRenderIssue> get() = found

  fun addIssue(issue: VisualLintRenderIssue) {
    found += issue
  }

  fun setUiCheckInstanceId(instanceId: String?) {
    uiCheckInstanceId = instanceId
  }
}
