// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.SoftWrap: where a long line is wrapped on screen.
package com.intellij.openapi.editor

interface SoftWrap {
  val start: Int
}
