// Stand-in for the IntelliJ Platform's com.intellij.ide.ui.LafManager: the look-and-feel manager (the stand-in keeps
// Swing's one and never switches it).
package com.intellij.ide.ui

abstract class LafManager
