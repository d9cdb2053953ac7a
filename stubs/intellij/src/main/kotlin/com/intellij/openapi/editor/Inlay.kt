// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.Inlay: something drawn in the text at an offset;
// disposing it takes it away.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable

interface Inlay<T> : Disposable {
  val editor: Editor
  val offset: Int
  val renderer: T
}
