// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.impl.EditorImpl: the platform's own editor class,
// with the disposable its lifetime ends with. This host's text editors (EditorFactory's) are ones.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor

abstract class EditorImpl : com.intellij.openapi.editor.ex.EditorEx {
  abstract val disposable: Disposable
  override var isVerticalScrollbarVisible = true
  override var isHorizontalScrollbarVisible = true
}
