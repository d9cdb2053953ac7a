// Stand-in for the IntelliJ Platform's com.intellij.ui.AnActionButton: a button of a ToolbarDecorator's toolbar.
package com.intellij.ui

import javax.swing.JButton

class AnActionButton(val button: JButton)
