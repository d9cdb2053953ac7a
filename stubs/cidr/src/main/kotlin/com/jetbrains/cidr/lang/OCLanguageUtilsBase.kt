// Stand-in for CIDR's com.jetbrains.cidr.lang.OCLanguageUtilsBase: C/C++ support is on unless the system property
// `cidr.cpp.support.disabled` is true.
package com.jetbrains.cidr.lang

import com.intellij.openapi.project.Project

object OCLanguageUtilsBase {
  @JvmStatic
  fun isCppSupportDisabled(project: Project?): Boolean = java.lang.Boolean.getBoolean("cidr.cpp.support.disabled")
}
