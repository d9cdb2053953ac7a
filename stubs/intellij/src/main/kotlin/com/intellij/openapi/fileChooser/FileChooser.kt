// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileChooser.FileChooser: a Swing file chooser.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.awt.KeyboardFocusManager
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

object FileChooser {
  /** The files the user chooses as [descriptor] says (one, in this host's chooser); empty when cancelled. */
  @JvmStatic
  fun chooseFiles(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?): Array<VirtualFile> =
    listOfNotNull(chooseFile(descriptor, project, toSelect)).toTypedArray()

  /** Lets the user choose files as [descriptor] says (one, in this host's chooser); [callback] gets the chosen ones. */
  @JvmStatic
  fun chooseFiles(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?, callback: (List<VirtualFile>) -> Unit) {
    chooseFile(descriptor, project, toSelect) { callback(listOf(it)) }
  }

  /** The file the user chooses as [descriptor] says, starting at [toSelect]; null when cancelled. */
  @JvmStatic
  fun chooseFile(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?): VirtualFile? =
    chooseFile(descriptor, null, project, toSelect)

  /** The file the user chooses as [descriptor] says, starting at [toSelect]; null when cancelled. */
  @JvmStatic
  fun chooseFile(descriptor: FileChooserDescriptor, parent: java.awt.Component?, project: Project?, toSelect: VirtualFile?): VirtualFile? {
    var chosen: VirtualFile? = null
    chooseFile(descriptor, project, toSelect) { chosen = it }
    return chosen
  }

  /** Lets the user choose one file as [descriptor] says, starting at [toSelect]; [callback] gets the chosen file. */
  @JvmStatic
  fun chooseFile(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?, callback: (VirtualFile) -> Unit) {
    val chooser = JFileChooser(toSelect?.toNioPath()?.toFile() ?: project?.basePath?.let { java.io.File(it) })
    chooser.dialogTitle = descriptor.title.ifEmpty { null }
    chooser.fileSelectionMode = when {
      descriptor.chooseFiles && descriptor.chooseFolders -> JFileChooser.FILES_AND_DIRECTORIES
      descriptor.chooseFolders -> JFileChooser.DIRECTORIES_ONLY
      else -> JFileChooser.FILES_ONLY
    }
    descriptor.extension?.let { chooser.fileFilter = FileNameExtensionFilter("*.$it", *(descriptor.extensions.ifEmpty { listOf(it) }).toTypedArray()) }
    if (chooser.showOpenDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow) != JFileChooser.APPROVE_OPTION) return
    LocalFileSystem.getInstance().findFileByNioFile(chooser.selectedFile.toPath())?.let(callback)
  }
}
