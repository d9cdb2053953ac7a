// Stand-in for the IntelliJ Platform's com.intellij.openapi.Disposable.
package com.intellij.openapi

/** Something that frees its resources when its parent is disposed (see [com.intellij.openapi.util.Disposer]). */
fun interface Disposable {
  fun dispose()

  /** A disposable with nothing of its own to free. */
  interface Default : Disposable {
    override fun dispose() {}
  }
}
