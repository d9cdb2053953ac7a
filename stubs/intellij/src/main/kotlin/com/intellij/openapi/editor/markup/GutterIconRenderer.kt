// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.markup.GutterIconRenderer: where a gutter icon sits.
package com.intellij.openapi.editor.markup

abstract class GutterIconRenderer {
  enum class Alignment { LEFT, RIGHT, CENTER }
}
