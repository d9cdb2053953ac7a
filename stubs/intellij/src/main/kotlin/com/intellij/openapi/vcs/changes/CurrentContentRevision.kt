// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.changes.CurrentContentRevision: the file as it is on
// disk now.
package com.intellij.openapi.vcs.changes

import com.intellij.openapi.vcs.FilePath

open class CurrentContentRevision(private val file: FilePath) : ByteBackedContentRevision {
  override fun getFile() = file

  override fun getContent(): String? = contentAsBytes?.toString(Charsets.UTF_8)

  override fun getContentAsBytes(): ByteArray? = file.ioFile.takeIf { it.isFile }?.readBytes()
}
