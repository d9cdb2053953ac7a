package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.permissions.FilePermissionRequest
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

/** The file a tool call works on, as the chat shows it: its path relative to the project where it lies inside. */
data class ToolFileInfo(val virtualFile: VirtualFile, val displayName: String, val icon: Icon? = null) {
  companion object {
    fun fromVirtualFile(file: VirtualFile, project: Project): ToolFileInfo =
      ToolFileInfo(file, FilePermissionRequest.getDisplayPath(ToolContext(project), java.io.File(file.path)))
  }
}
