// Stand-in for the IntelliJ Platform's com.intellij.util.indexing.IdFilter: which files an index query looks at.
package com.intellij.util.indexing

abstract class IdFilter {
  abstract fun containsFileId(id: Int): Boolean
}
