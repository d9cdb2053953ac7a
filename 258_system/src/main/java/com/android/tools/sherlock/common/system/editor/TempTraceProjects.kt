package com.android.tools.sherlock.common.system.editor

import com.intellij.ide.impl.OpenProjectTask
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path

/** Projects made to view a trace file opened on its own: a temporary folder, with the trace open in its editor. */
object TempTraceProjects {
  /** Opens a temporary project holding [trace] in the trace editor; null when the file cannot be found. */
  suspend fun open(trace: Path, options: OpenProjectTask): Project? {
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(trace) ?: return null
    val dir = Files.createTempDirectory("trace-" + trace.fileName.toString().substringBeforeLast('.'))
    val project = ProjectManagerEx.getInstanceEx().openProjectAsync(dir, options) ?: return null
    FileEditorManager.getInstance(project).openFile(file, true)
    return project
  }
}
