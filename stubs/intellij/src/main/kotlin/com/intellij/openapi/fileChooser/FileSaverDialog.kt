// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileChooser.FileSaverDialog: a Swing save dialog.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileWrapper
import java.awt.KeyboardFocusManager
import java.io.File
import javax.swing.JFileChooser

class FileSaverDialog(private val descriptor: FileChooserDescriptor, private val project: Project?) {
  /** The file the user names, starting with [filename] in the project's folder; null when cancelled. */
  fun save(filename: String?): VirtualFileWrapper? {
    val chooser = JFileChooser(project?.basePath?.let(::File))
    chooser.dialogTitle = descriptor.title.ifEmpty { null }
    filename?.let { chooser.selectedFile = File(chooser.currentDirectory, it) }
    if (chooser.showSaveDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow) != JFileChooser.APPROVE_OPTION) return null
    return VirtualFileWrapper(chooser.selectedFile)
  }
}
