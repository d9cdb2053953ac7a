// Stand-in for the IDE's com.android.tools.idea.run.deployment.liveedit.VibeTransformer: rewrites a source file as a
// prompt asks, for Live Edit to apply.
package com.android.tools.idea.run.deployment.liveedit

import com.intellij.openapi.project.Project

interface VibeTransformer {
  /** The text of [fileName] ([source]) changed as [prompt] asks. */
  suspend fun transform(project: Project, fileName: String, source: String, prompt: String): String
}
