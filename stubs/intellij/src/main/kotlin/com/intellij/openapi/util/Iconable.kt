// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.Iconable: the flags an icon is asked for with.
package com.intellij.openapi.util

interface Iconable {
  annotation class IconFlags

  companion object {
    const val ICON_FLAG_VISIBILITY = 0x0001
    const val ICON_FLAG_READ_STATUS = 0x0002
  }
}
