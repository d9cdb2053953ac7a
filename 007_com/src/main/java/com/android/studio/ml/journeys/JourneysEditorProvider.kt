/*
 * Supplies the editor for journey XML files, creating a JourneysSplitEditor for each accepted
 * file. A file is accepted only when it is a journey file and the Gemini execution flag is on. The
 * policy hides the other editors for that file.
 */
package com.android.studio.ml.journeys

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.idea.flags.StudioFlags
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

@StabilityInferred(parameters = 1)
class JourneysEditorProvider : FileEditorProvider, DumbAware {
  override fun accept(project: Project, file: VirtualFile): Boolean {
    // The file check runs first, so the flag is read only for journey files.
    return JourneyUtils.isJourneyFile(file, project) &&
      StudioFlags.JOURNEYS_WITH_GEMINI_EXECUTION.get()
  }

  override fun createEditor(project: Project, file: VirtualFile): FileEditor =
    JourneysSplitEditor(project, file)

  override fun getEditorTypeId(): String = ID

  override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.HIDE_OTHER_EDITORS

  companion object {
    const val ID = "journeys-with-gemini-editor"
  }
}
