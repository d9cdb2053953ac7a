// Stand-in for the IntelliJ Platform's com.intellij.ide.actions.AboutDialog: only the text it offers to copy (the
// product, its version and build, and the Java runtime and operating system it runs on).
package com.intellij.ide.actions

import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.project.Project

class AboutDialog(@Suppress("unused") private val project: Project?) {
  fun getExtendedAboutText(): String {
    val info = ApplicationInfo.getInstance()
    return "${info.getVersionName()} ${info.fullVersion}\nBuild #${info.build}\n" +
      "Runtime version: ${System.getProperty("java.runtime.version")} ${System.getProperty("os.arch")}\n" +
      "VM: ${System.getProperty("java.vm.name")} by ${System.getProperty("java.vm.vendor")}\n" +
      "${System.getProperty("os.name")} ${System.getProperty("os.version")}\n"
  }
}
