// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileChooser.FileChooserFactory: makes file dialogs.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project

/**
 * One shared instance builds each save dialog from the given descriptor.
 */
class FileChooserFactory private constructor() {
  fun createSaveFileDialog(descriptor: FileChooserDescriptor, project: Project?): FileSaverDialog = FileSaverDialog(descriptor, project)

  companion object {
    private val instance = FileChooserFactory()

    @JvmStatic fun getInstance(): FileChooserFactory = instance
  }
}
