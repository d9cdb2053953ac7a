// Stand-in for sdklib's Abi: the CPU ABIs by their Android names.
package com.android.sdklib.devices

enum class Abi(private val abiName: String) {
  ARMEABI_V7A("armeabi-v7a"),
  ARM64_V8A("arm64-v8a"),
  X86("x86"),
  X86_64("x86_64"),
  RISCV64("riscv64");

  override fun toString() = abiName

  companion object {
    @JvmStatic fun getEnum(name: String): Abi? = entries.firstOrNull { it.abiName == name }
  }
}
