package com.android.altlang.dap.targets

import java.nio.file.Path

/** A binary of a target: where it is here, where it goes on the device, and its unstripped symbols file. */
data class DapArtifact(val localPath: Path? = null, val remotePath: String? = null, val symbolsPath: Path? = null) {
  /** The file LLDB reads the symbols from: the unstripped symbols, else the binary itself. */
  val symbolFile: Path?
    get() = symbolsPath ?: localPath
}
