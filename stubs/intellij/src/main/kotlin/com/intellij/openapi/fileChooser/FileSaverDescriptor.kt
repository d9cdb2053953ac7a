// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileChooser.FileSaverDescriptor: what a save dialog offers,
// taken from another descriptor.
package com.intellij.openapi.fileChooser

class FileSaverDescriptor(descriptor: FileChooserDescriptor) : FileChooserDescriptor(descriptor.chooseFiles, descriptor.chooseFolders) {
  init {
    title = descriptor.title
    description = descriptor.description
  }
}
