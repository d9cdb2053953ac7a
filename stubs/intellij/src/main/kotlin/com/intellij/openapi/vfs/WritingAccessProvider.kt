// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.WritingAccessProvider: says which files may not be
// written (extension point com.intellij.writingAccessProvider).
package com.intellij.openapi.vfs

abstract class WritingAccessProvider {
  /** Of [files], those that may not be written. */
  abstract fun requestWriting(files: Collection<VirtualFile>): Collection<VirtualFile>

  open fun isPotentiallyWritable(file: VirtualFile): Boolean = true

  open fun getReadOnlyMessage(): String = "The file is read-only"
}
