@file:JvmName("SoongTaskPrecheckKt")

package com.android.tools.asfp.soong

/**
 * Runs every registered [SoongTaskPrecheck] extension.
 */
fun runPrechecks() {
  // An exception thrown by one precheck propagates and skips those after it.
  SoongTaskPrecheck.EP_NAME.extensionList.forEach { it.runPrecheck() }
}
