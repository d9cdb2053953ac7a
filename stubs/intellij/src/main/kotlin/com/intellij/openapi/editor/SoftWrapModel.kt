// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.SoftWrapModel: this host's editors do not wrap lines,
// so an editor has no soft wraps.
package com.intellij.openapi.editor

class SoftWrapModel {
  fun getSoftWrap(offset: Int): SoftWrap? = null

  fun getSoftWrapsForRange(start: Int, end: Int): List<SoftWrap> = emptyList()
}
