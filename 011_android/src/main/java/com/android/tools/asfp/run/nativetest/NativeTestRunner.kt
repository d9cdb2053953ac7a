package com.android.tools.asfp.run.nativetest

/**
 * The Trade Federation runners whose test binaries the debugger can launch on the device.
 */
internal enum class NativeTestRunner(val className: String) {
  GTEST("com.android.tradefed.testtype.GTest"),
  RUST("com.android.tradefed.testtype.rust.RustBinaryTest");

  companion object {
    /**
     * Returns null for any runner not listed, so callers skip those tests.
     */
    fun of(className: String): NativeTestRunner? = entries.firstOrNull { it.className == className }
  }
}
