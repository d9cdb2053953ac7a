// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileChooser.FileChooserDescriptor.
package com.intellij.openapi.fileChooser

/** What a file chooser offers: files, folders, or both; with [extension], only files of that extension. */
open class FileChooserDescriptor(val chooseFiles: Boolean, val chooseFolders: Boolean) {
  /** The platform's six-flag form: files, folders, jar contents, jars as files, jars as folders, several. */
  constructor(
    chooseFiles: Boolean, chooseFolders: Boolean, chooseJars: Boolean, chooseJarsAsFiles: Boolean,
    chooseJarContents: Boolean, chooseMultiple: Boolean,
  ) : this(chooseFiles, chooseFolders) {
    this.chooseMultiple = chooseMultiple
  }

  var title: String = ""

  internal var extension: String? = null

  /** Further extensions offered beside [extension]. */
  internal var extensions: List<String> = emptyList()

  var description: String = ""

  /** Whether several files may be chosen. */
  var chooseMultiple: Boolean = false

  /** Which files are offered, when set. */
  var fileFilter: ((com.intellij.openapi.vfs.VirtualFile) -> Boolean)? = null
    private set

  fun withFileFilter(filter: (com.intellij.openapi.vfs.VirtualFile) -> Boolean): FileChooserDescriptor = apply { fileFilter = filter }

  fun withTitle(title: String): FileChooserDescriptor = apply { this.title = title }

  /** The folders the chooser shows as its roots. */
  var roots: List<com.intellij.openapi.vfs.VirtualFile> = emptyList()

  fun withRoots(vararg roots: com.intellij.openapi.vfs.VirtualFile): FileChooserDescriptor = apply { this.roots = roots.toList() }

  fun withRoots(root: com.intellij.openapi.vfs.VirtualFile): FileChooserDescriptor = apply { this.roots = listOf(root) }

  fun withDescription(description: String): FileChooserDescriptor = apply { this.description = description }

  /** Only files with one of [extensions], described as [description]. */
  fun withExtensionFilter(description: String, vararg extensions: String): FileChooserDescriptor = apply {
    extension = extensions.firstOrNull()
    this.extensions = extensions.toList()
  }
}
