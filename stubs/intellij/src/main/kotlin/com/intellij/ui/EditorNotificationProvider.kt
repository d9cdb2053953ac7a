// Stand-in for the IntelliJ Platform's com.intellij.ui.EditorNotificationProvider (extension point
// com.intellij.editorNotificationProvider): the banner, if any, shown above each editor of a file.
package com.intellij.ui

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.function.Function
import javax.swing.JComponent

interface EditorNotificationProvider {
  fun collectNotificationData(project: Project, file: VirtualFile): Function<in FileEditor, out JComponent?>?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<EditorNotificationProvider> = ExtensionPointName.create("com.intellij.editorNotificationProvider")
  }
}
