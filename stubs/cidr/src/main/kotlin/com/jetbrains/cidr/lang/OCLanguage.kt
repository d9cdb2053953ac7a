// Stand-in for CIDR's com.jetbrains.cidr.lang.OCLanguage: the C/C++ language's project flag that says its support is
// turned off. This host answers it as OCLanguageUtilsBase does (the `cidr.cpp.support.disabled` system property).
package com.jetbrains.cidr.lang

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder

object OCLanguage {
  @JvmField
  val LANGUAGE_SUPPORT_DISABLED: Key<Boolean> = object : Key<Boolean>("OC_LANGUAGE_SUPPORT_DISABLED") {
    override fun get(holder: UserDataHolder?, defaultValue: Boolean): Boolean =
      (holder as? Project)?.let { OCLanguageUtilsBase.isCppSupportDisabled(it) } ?: defaultValue
  }
}
