// Stand-in for the IntelliJ Platform's com.intellij.openapi.roots.ModifiableRootModel: a module's content entries
// while they are changed.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile

class ModifiableRootModel(val module: Module) {
  private val entries = mutableListOf<ContentEntry>()

  val contentEntries: Array<ContentEntry>
    get() = entries.toTypedArray()

  fun addContentEntry(file: VirtualFile, externalSource: ProjectModelExternalSource?): ContentEntry =
    ContentEntry(file).also { entries += it }

  fun removeContentEntry(entry: ContentEntry) {
    entries -= entry
  }
}
