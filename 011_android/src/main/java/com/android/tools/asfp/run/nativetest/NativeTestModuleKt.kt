@file:JvmName("NativeTestModuleKt")

package com.android.tools.asfp.run.nativetest

import com.android.tools.asfp.debug.dap.soong.SoongModuleCategory
import com.android.tools.asfp.debug.dap.soong.SoongTargetDescriptor

/**
 * Builds the IDE-run [NativeTestModule] from the descriptor model, or null if this is
 * not a supported cc/rust native test.
 */
fun SoongTargetDescriptor.toNativeTestModule(): NativeTestModule? {
  if (category != SoongModuleCategory.NATIVE_TEST) return null
  // A native test without any machine cannot be run.
  if (machines.isEmpty()) return null
  // A null or unlisted rule type also gives null.
  return ruleType?.takeIf { it in NativeTestModule.RULE_TYPES }?.let {
    NativeTestModule(moduleName, it, machines, testPerSrc, sharedLibs)
  }
}
