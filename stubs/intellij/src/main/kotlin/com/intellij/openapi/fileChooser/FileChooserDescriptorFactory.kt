// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileChooser.FileChooserDescriptorFactory.
package com.intellij.openapi.fileChooser

object FileChooserDescriptorFactory {
  /**
   * Unlike the platform's factory, this method and createMultipleFoldersDescriptor leave
   * chooseMultiple false, so only one item can be chosen.
   */
  @JvmStatic
  fun multiFilesOrDirs(): FileChooserDescriptor = FileChooserDescriptor(true, true)

  @JvmStatic
  fun createSingleFolderDescriptor(): FileChooserDescriptor = FileChooserDescriptor(false, true)

  @JvmStatic
  fun createMultipleFoldersDescriptor(): FileChooserDescriptor = FileChooserDescriptor(false, true)

  @JvmStatic
  fun singleFile(): FileChooserDescriptor = FileChooserDescriptor(true, false)

  @JvmStatic
  fun singleDir(): FileChooserDescriptor = createSingleFolderDescriptor()

  @JvmStatic
  fun createSingleFileNoJarsDescriptor(): FileChooserDescriptor = FileChooserDescriptor(true, false)

  /** One file whose extension is [extension]. */
  @JvmStatic
  fun createSingleFileDescriptor(extension: String): FileChooserDescriptor =
    FileChooserDescriptor(true, false).also { it.extension = extension }
}
