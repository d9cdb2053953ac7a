// Stand-in for the IDE's com.android.tools.idea.common.editor.SplitEditor: a file's text editor beside a design
// editor of it ([designEditor]).
package com.android.tools.idea.common.editor

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.TextEditorWithPreview

open class SplitEditor<P : FileEditor>(
  textEditor: TextEditor,
  val designEditor: P,
  editorName: String,
  defaultLayout: Layout,
) : TextEditorWithPreview(textEditor, designEditor, editorName, defaultLayout)
