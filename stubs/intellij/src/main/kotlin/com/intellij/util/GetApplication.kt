// Stand-in for the IntelliJ Platform's top-level com.intellij.util.getApplication(): the running application.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

fun getApplication(): Application = ApplicationManager.getApplication()
