// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.markup.TextAttributes: how a text range is
// coloured (only the background is read here).
package com.intellij.openapi.editor.markup

import java.awt.Color

open class TextAttributes(var backgroundColor: Color? = null)
