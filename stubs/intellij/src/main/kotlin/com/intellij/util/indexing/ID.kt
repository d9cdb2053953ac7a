// Stand-in for the IntelliJ Platform's com.intellij.util.indexing.ID: the name of a file-based index. This host keeps
// no index: an ID made with [keysByFile] computes its keys per file of a project when asked.
package com.intellij.util.indexing

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class ID<K, V>(val name: String, val keysByFile: ((Project) -> Map<VirtualFile, Collection<K>>)? = null) {
  override fun toString() = name
}
