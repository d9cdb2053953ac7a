// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.impl.EditorImpl: the platform's own editor class,
// with the disposable its lifetime ends with. This host's text editors (EditorFactory's) are ones.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor

abstract class EditorImpl : Editor {
  abstract val disposable: Disposable
}
