// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.frame.XValueChildrenList: named child values in order.
package com.intellij.xdebugger.frame

class XValueChildrenList {
  private val names = mutableListOf<String>()
  private val values = mutableListOf<XValue>()

  fun add(name: String, value: XValue) {
    names += name
    values += value
  }

  fun size(): Int = names.size

  fun getName(index: Int): String = names[index]

  fun getValue(index: Int): XValue = values[index]

  companion object {
    @JvmField
    val EMPTY = XValueChildrenList()
  }
}
