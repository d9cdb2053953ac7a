// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileTypes.FileType: a kind of file, by name and extension.
package com.intellij.openapi.fileTypes

interface FileType {
  val name: String
  val description: String get() = name
  val defaultExtension: String
  val isBinary: Boolean get() = false
  val icon: javax.swing.Icon? get() = null
}
