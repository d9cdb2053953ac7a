@file:JvmName("LldbAbis")

package com.android.altlang.lldb

import com.android.sdklib.devices.Abi

/** The DAP/LLDB architecture name of an Android ABI. */
@JvmName("abiToDapArch")
fun Abi.toDapArch(): String = toDapArch(this)

fun toDapArch(abi: Abi): String = when (abi.toString()) {
  "arm64-v8a" -> "arm64"
  "armeabi-v7a", "armeabi" -> "arm"
  "x86_64" -> "x86_64"
  "x86" -> "i386"
  "riscv64" -> "riscv64"
  else -> abi.toString()
}

/**
 * The ABI a process runs under: the [processAbi] the device reports for it (by name), else the device's first
 * (preferred) ABI; null when neither is a known ABI.
 */
fun resolveTargetAbi(processAbi: String?, deviceAbis: List<String>): Abi? =
  processAbi?.let(Abi::getEnum)
    ?: deviceAbis.firstNotNullOfOrNull(Abi::getEnum)
