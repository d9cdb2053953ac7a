// Stand-in for the IntelliJ Platform's com.intellij.psi.impl.cache.impl.id.IdIndex: the index of the words in files.
package com.intellij.psi.impl.cache.impl.id

import com.intellij.util.indexing.ID

object IdIndex {
  @JvmField
  val NAME: ID<IdIndexEntry, Int> = ID("IdIndex")
}
