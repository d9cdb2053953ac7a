// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.ex.ApplicationInfoEx: the product's full name
// with its version.
package com.intellij.openapi.application.ex

import com.intellij.openapi.application.ApplicationInfo

class ApplicationInfoEx private constructor() {
  val fullApplicationName: String
    get() = "${ApplicationInfo.getInstance().getVersionName()} ${ApplicationInfo.getInstance().fullVersion}"

  companion object {
    private val instance = ApplicationInfoEx()

    @JvmStatic fun getInstanceEx(): ApplicationInfoEx = instance
  }
}
