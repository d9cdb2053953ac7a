// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.lookup.LookupManager: shows a choice of items at the
// editor's selection; picking one replaces the selection (this host offers them in a plain popup menu).
package com.intellij.codeInsight.lookup

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import javax.swing.JMenuItem
import javax.swing.JPopupMenu

class LookupManager private constructor(private val project: Project) {
  fun showLookup(editor: Editor, vararg items: LookupElement) {
    val menu = JPopupMenu()
    for (item in items) {
      menu.add(JMenuItem(item.lookupString).apply {
        addActionListener {
          val selection = editor.selectionModel
          WriteCommandAction.runWriteCommandAction(project) {
            editor.document.replaceString(selection.selectionStart, selection.selectionEnd, item.lookupString)
          }
        }
      })
    }
    menu.show(editor.component, 0, 0)
    active[editor] = object : Lookup {
      override val editor = editor
      override val isFocused: Boolean get() = menu.isVisible
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project) = LookupManager(project)

    /** The lookups last shown, by editor. */
    private val active = java.util.Collections.synchronizedMap(java.util.WeakHashMap<Editor, Lookup>())

    /** The list shown in [editor] now, if any. */
    @JvmStatic
    fun getActiveLookup(editor: Editor?): Lookup? = editor?.let { active[it] }?.takeIf { it.isFocused }
  }
}
