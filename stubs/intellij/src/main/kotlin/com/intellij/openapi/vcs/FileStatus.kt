// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.FileStatus: how a file changed.
package com.intellij.openapi.vcs

class FileStatus private constructor(val id: String) {
  override fun toString() = id

  companion object {
    @JvmField val MODIFIED = FileStatus("MODIFIED")
    @JvmField val ADDED = FileStatus("ADDED")
    @JvmField val DELETED = FileStatus("DELETED")
  }
}
