package com.android.studio.ml.journeys

import com.android.tools.idea.common.editor.SplitEditor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.TextEditorWithPreview
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * A SplitEditorWithPreview with [TextEditor] on the left and [JourneysEditor] on the right.
 */
class JourneysSplitEditor(
  project: Project,
  file: VirtualFile,
) :
  SplitEditor<JourneysEditor>(
    TextEditorProvider.getInstance().createEditor(project, file) as TextEditor,
    JourneysEditor.create(project, file),
    "Journeys File Editor",
    TextEditorWithPreview.Layout.SHOW_PREVIEW,
  )
