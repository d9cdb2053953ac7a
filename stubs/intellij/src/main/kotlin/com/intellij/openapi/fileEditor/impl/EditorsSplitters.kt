// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.impl.EditorsSplitters: the panel of a project's
// editor windows. This host shows no editor windows, so it holds none.
package com.intellij.openapi.fileEditor.impl

import javax.swing.JPanel

class EditorsSplitters : JPanel()
