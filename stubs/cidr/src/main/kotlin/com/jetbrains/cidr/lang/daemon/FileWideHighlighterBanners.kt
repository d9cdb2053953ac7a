// Stand-in for the part of CIDR's highlighting that runs the file-wide highlighters: the file-level highlights
// they give for a file are shown as banners above its editors (asked again when the C/C++ workspace changes).
package com.jetbrains.cidr.lang.daemon

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.EditorNotificationProvider
import java.util.function.Function
import javax.swing.JComponent

class FileWideHighlighterBanners : EditorNotificationProvider {
  override fun collectNotificationData(project: Project, file: VirtualFile): Function<in FileEditor, out JComponent?>? {
    val psiFile = PsiManager.getInstance(project).findFile(file) ?: return null
    val texts = FileWideHighlighter.EP_NAME.extensionList
      .mapNotNull { it.annotate(project, psiFile, EmptyProgressIndicator()) }
      .filter { it.isFileLevelAnnotation }
      .map { it.description }
    if (texts.isEmpty()) return null
    return Function { editor -> EditorNotificationPanel(editor, EditorNotificationPanel.Status.Warning).apply { text = texts.joinToString("\n") } }
  }
}
