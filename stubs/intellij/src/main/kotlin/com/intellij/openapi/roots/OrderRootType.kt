// Stand-in for the IntelliJ Platform's com.intellij.openapi.roots.OrderRootType: the kinds of a library's roots.
package com.intellij.openapi.roots

open class OrderRootType protected constructor(val name: String) {
  override fun toString() = name

  companion object {
    @JvmField val CLASSES = OrderRootType("CLASSES")

    @JvmField val SOURCES = OrderRootType("SOURCES")

    @JvmField val DOCUMENTATION = OrderRootType("DOCUMENTATION")

    @JvmStatic fun getAllTypes(): Array<OrderRootType> = arrayOf(CLASSES, SOURCES, DOCUMENTATION)
  }
}
