package com.android.altlang.dap.core.symbols

import com.android.altlang.dap.core.adapter.DapExecutionPlatform

/** A native image (executable or shared library) by its [path] on [platform], with its ELF build id when known. */
data class DapImageRef(val path: String, val buildId: String? = null, val platform: DapExecutionPlatform? = null) {
  val fileName: String
    get() = path.substringAfterLast('/')
}
