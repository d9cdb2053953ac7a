// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.ApplicationNamesInfo: the product's names,
// from the system properties idea.version.name and idea.edition.name (none by default).
package com.intellij.openapi.application

class ApplicationNamesInfo private constructor() {
  fun getFullProductName(): String = ApplicationInfo.getInstance().getVersionName()

  fun getEditionName(): String? = System.getProperty("idea.edition.name")

  companion object {
    private val instance = ApplicationNamesInfo()

    @JvmStatic fun getInstance(): ApplicationNamesInfo = instance
  }
}
