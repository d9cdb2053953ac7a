// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.inline.completion.InlineCompletionProviderPresentation:
// how a provider presents itself beside its suggestion.
package com.intellij.codeInsight.inline.completion

import com.intellij.openapi.project.Project
import javax.swing.JComponent

interface InlineCompletionProviderPresentation {
  fun getTooltip(project: Project?): JComponent
}
