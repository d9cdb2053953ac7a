// Stand-in for CIDR's com.jetbrains.cidr.lang.daemon.FileWideHighlighter (extension point
// cidr.lang.fileWideHighlighter): a highlight for a whole C/C++ file, asked for when the file is shown
// (FileWideHighlighterBanners shows it).
package com.jetbrains.cidr.lang.daemon

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

interface FileWideHighlighter {
  fun annotate(project: Project, file: PsiFile, progress: ProgressIndicator): HighlightInfo?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<FileWideHighlighter> = ExtensionPointName.create("cidr.lang.fileWideHighlighter")
  }
}
