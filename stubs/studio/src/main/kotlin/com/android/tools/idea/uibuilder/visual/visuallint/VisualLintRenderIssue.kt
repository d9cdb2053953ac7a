// Stand-in for the host's VisualLintRenderIssue: one issue that the layout editor's visual lint (UI check) found in a
// rendered preview. The host's analysis runs on layoutlib's render; here an issue holds what its callers read.
package com.android.tools.idea.uibuilder.visual.visuallint

import com.android.tools.idea.common.model.NlModel
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable

class VisualLintRenderIssue(
  val summary: String,
  val description: String,
  /** The files whose code the issue is found in. */
  val affectedFiles: List<VirtualFile>,
  /** The affected files that the issue's navigation leads to. */
  val affectedFilesWithNavigatable: List<VirtualFile> = affectedFiles,
  /** Where the issue's element is written, its line (from 0) and that line's code. */
  val navigatable: Navigatable? = null,
  val lineNumber: Int = 0,
  val componentSignature: String? = null,
  /** The rendered models (configurations) the issue shows in. */
  val models: Set<NlModel> = emptySet(),
)
