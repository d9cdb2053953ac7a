// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileChooser.ex.FileChooserDialogImpl: a Swing file chooser
// offering what [descriptor] says, several files when it allows them.
package com.intellij.openapi.fileChooser.ex

import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileChooser.FileChooserDialog
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Component
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

class FileChooserDialogImpl(private val descriptor: FileChooserDescriptor, private val parent: Component?, project: Project?) :
  FileChooserDialog {
  constructor(descriptor: FileChooserDescriptor, project: Project?) : this(descriptor, null, project)

  override fun choose(project: Project?, vararg toSelect: VirtualFile?): Array<VirtualFile> {
    val start = toSelect.firstOrNull()?.toNioPath()?.toFile() ?: project?.basePath?.let { java.io.File(it) }
    val chooser = JFileChooser(start).apply {
      dialogTitle = descriptor.title.ifEmpty { null }
      isMultiSelectionEnabled = descriptor.chooseMultiple
      // Unlike the platform's dialog, chooseFiles is not read here, so a folders-only descriptor
      // still lets files be picked.
      fileSelectionMode = if (descriptor.chooseFolders) JFileChooser.FILES_AND_DIRECTORIES else JFileChooser.FILES_ONLY
      // The descriptor's fileFilter and roots are never applied, unlike the platform's.
      descriptor.extension?.let { fileFilter = FileNameExtensionFilter("*.$it", *descriptor.extensions.ifEmpty { listOf(it) }.toTypedArray()) }
    }
    if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) return emptyArray()
    val files = if (chooser.isMultiSelectionEnabled) chooser.selectedFiles.toList() else listOf(chooser.selectedFile)
    return files.mapNotNull { LocalFileSystem.getInstance().findFileByNioFile(it.toPath()) }.toTypedArray()
  }
}
