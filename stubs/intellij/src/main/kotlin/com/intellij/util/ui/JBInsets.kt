// Stand-in for the IntelliJ Platform's com.intellij.util.ui.JBInsets: insets (this host does not scale them).
package com.intellij.util.ui

class JBInsets(top: Int, left: Int, bottom: Int, right: Int) : java.awt.Insets(top, left, bottom, right)
