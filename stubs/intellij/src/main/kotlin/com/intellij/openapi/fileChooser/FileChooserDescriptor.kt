// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileChooser.FileChooserDescriptor.
package com.intellij.openapi.fileChooser

/** What a file chooser offers: files, folders, or both; with [extension], only files of that extension. */
open class FileChooserDescriptor(val chooseFiles: Boolean, val chooseFolders: Boolean) {
  var title: String = ""

  internal var extension: String? = null
}
