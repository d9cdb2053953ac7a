package com.android.tools.asfp.debug.dap.soong

import com.android.altlang.dap.targets.DapTargetKind

/**
 * Categorized kind of a Soong module.
 *
 * For native modules and apps the [dapKind] maps directly to a [DapTargetKind].
 * JAVA_TEST and OTHER have [dapKind] = null.
 */
enum class SoongModuleCategory(private val dapKind: DapTargetKind?) {
  NATIVE_TEST(DapTargetKind.TEST),
  NATIVE_EXECUTABLE(DapTargetKind.EXECUTABLE),
  NATIVE_LIBRARY(DapTargetKind.LIBRARY),
  ANDROID_APP(DapTargetKind.APP),
  /**
   * Unlike NATIVE_TEST, which maps to TEST, this test category has no DapTargetKind, so getDapKind
   * returns null.
   */
  JAVA_TEST(null),
  OTHER(null);

  /** Maps to a [DapTargetKind], or null for JAVA_TEST / OTHER. */
  fun getDapKind(): DapTargetKind? = dapKind
}
