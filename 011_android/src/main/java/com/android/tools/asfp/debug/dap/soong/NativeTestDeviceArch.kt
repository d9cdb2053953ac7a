package com.android.tools.asfp.debug.dap.soong

/**
 * ABI of the device used for ASFP native tests.
 *
 * @property abi The device ABI.
 * @property testcasesDir The product-out testcase architecture directory.
 * @property nativeTestDir The Android nativetest directory (32-bit vs 64-bit).
 * @property dapArch The DAP `arch` identifier.
 */
enum class NativeTestDeviceArch(
  val abi: String,
  val testcasesDir: String,
  val nativeTestDir: String,
  val dapArch: String
) {
  /**
   * Each abi and dapArch must stay unique, since the lookups return the first match. The 64-bit
   * ABIs install under nativetest64 and the 32-bit ones under nativetest.
   */
  ARM64("arm64-v8a", "arm64", "nativetest64", "arm64"),
  ARM("armeabi-v7a", "arm", "nativetest", "arm"),
  X86_64("x86_64", "x86_64", "nativetest64", "x86_64"),
  X86("x86", "x86", "nativetest", "x86"),
  RISCV64("riscv64", "riscv64", "nativetest64", "riscv64");

  companion object {
    /**
     * Maps an ABI token (surrounding whitespace ignored) to its arch, or null if unrecognised.
     */
    fun fromAbi(abi: String?): NativeTestDeviceArch? = entries.find { it.abi == abi?.trim() }

    /**
     * Maps a DAP `arch` identifier back to its device arch, or null if unrecognised.
     * Inverse of [dapArch].
     */
    fun fromDapArch(dapArch: String): NativeTestDeviceArch? = entries.find { it.dapArch == dapArch }
  }
}
