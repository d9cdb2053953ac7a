package com.android.altlang.dap.core.symbols

/** Finds where the debugger will take a native image's symbols from, as the adapter would look for them. */
fun interface DapSymbolResolver {
  /** The resolution of [image]; null when the resolver cannot tell. */
  fun resolve(image: DapImageRef): DapSymbolResolution?
}
