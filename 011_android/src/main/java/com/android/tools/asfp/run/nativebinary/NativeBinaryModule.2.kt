package com.android.tools.asfp.run.nativebinary

import com.android.tools.asfp.debug.dap.soong.SoongModuleCategory
import com.android.tools.asfp.debug.dap.soong.SoongTargetDescriptor

/**
 * Maps a [SoongTargetDescriptor] to a [NativeBinaryModule]. Returns `null` when the target is not a
 * [SoongModuleCategory.NATIVE_EXECUTABLE], no machine is recorded, or its rule type is not one of
 * [NativeBinaryModule.RULE_TYPES].
 */
fun SoongTargetDescriptor.toNativeBinaryModule(): NativeBinaryModule? {
  if (category != SoongModuleCategory.NATIVE_EXECUTABLE) return null
  if (machines.isEmpty()) return null
  // A null rule type and one outside RULE_TYPES both return null, so every module built here
  // carries a supported rule type.
  val effectiveRuleType = ruleType?.takeIf { it in NativeBinaryModule.RULE_TYPES } ?: return null
  return NativeBinaryModule(moduleName, effectiveRuleType, machines)
}
