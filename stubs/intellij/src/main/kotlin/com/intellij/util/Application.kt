// Stand-in for the IntelliJ Platform's top-level com.intellij.util.application: the running application.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

val application: Application
  get() = ApplicationManager.getApplication()
