package com.android.tools.asfp.soong

import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Enables adding additional actions to a Soong task before the main console process is run.
 */
interface SoongTaskPrecheck {
  fun runPrecheck()

  companion object {
    // Implementations register under this extension point ID; runPrechecks calls each one.
    val EP_NAME: ExtensionPointName<SoongTaskPrecheck> = ExtensionPointName.create("com.google.idea.asfp.soongTaskPrecheck")
  }
}

/**
 * Runs every registered [SoongTaskPrecheck] extension.
 */
fun runPrechecks() {
  // An exception thrown by one precheck propagates and skips those after it.
  SoongTaskPrecheck.EP_NAME.extensionList.forEach { it.runPrecheck() }
}
