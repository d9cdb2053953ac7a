// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.EmptyRunnable.
package com.intellij.openapi.util

object EmptyRunnable : Runnable {
  override fun run() {}

  @JvmStatic fun getInstance(): Runnable = this
}
