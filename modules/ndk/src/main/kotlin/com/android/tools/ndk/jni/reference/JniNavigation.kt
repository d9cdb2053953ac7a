/*
 * Provides navigation helpers. One labels an element with its file name and line number. The other
 * opens a lone target in an editor or offers several targets in a popup menu whose items each open
 * their own target.
 */
package com.android.tools.ndk.jni.reference

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.psi.PsiElement
import java.awt.event.MouseEvent
import javax.swing.JMenuItem
import javax.swing.JPopupMenu

/** Where [element] is: "(file:line)". */
fun getFileAndLine(element: PsiElement): String {
  val file = element.containingFile ?: return ""
  val line = file.text.substring(0, element.textOffset.coerceIn(0, file.text.length)).count { it == '\n' } + 1
  return "(${file.name}:$line)"
}

/** Opens [targets]' only element, or lets the user choose one of them in a popup titled by [title] at [mouseEvent]. */
fun navigateToTargets(targets: List<PsiElement>, title: String, mouseEvent: MouseEvent) {
  fun open(target: PsiElement) {
    val file = target.containingFile?.virtualFile ?: return
    FileEditorManager.getInstance(target.project).openTextEditor(OpenFileDescriptor(target.project, file, target.textOffset), true)
  }
  // With zero or several targets, a popup is shown and the function returns without opening
  // anything. Zero targets give an empty popup.
  val single = targets.singleOrNull() ?: return JPopupMenu(title).apply {
    for (target in targets) add(JMenuItem("${(target as? com.intellij.psi.PsiNamedElement)?.name ?: target.text} ${getFileAndLine(target)}")).addActionListener { open(target) }
  }.show(mouseEvent.component, mouseEvent.x, mouseEvent.y)
  open(single)
}
