// Stand-in for the IDE's LLM API FileChange: a file a tool changed, with the diff of the change, whether the tool
// created the file and whether the change was approved without asking.
package com.android.tools.idea.studiobot

import com.intellij.openapi.vfs.VirtualFile

class FileChange(val file: VirtualFile, val diff: Diff, isCreateNewFile: Boolean = false, isAutoApproved: Boolean = false, val isBlock: Boolean = false) {
  val isNewFile: Boolean = isCreateNewFile
  val wasAutoAccepted: Boolean = isAutoApproved
  val virtualFile: VirtualFile get() = file
  val path: java.nio.file.Path get() = file.toNioPath()

  override fun toString() = "FileChange(${file.path}, +${diff.plus} -${diff.minus})"
}
