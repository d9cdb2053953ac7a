// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.frame.XValuePlace: where a value is shown.
package com.intellij.xdebugger.frame

enum class XValuePlace { TREE, TOOLTIP }
