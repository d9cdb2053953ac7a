// Stand-in for the IntelliJ Platform's com.intellij.util.indexing.ID: the name of a file-based index.
package com.intellij.util.indexing

class ID<K, V>(val name: String) {
  override fun toString() = name
}
