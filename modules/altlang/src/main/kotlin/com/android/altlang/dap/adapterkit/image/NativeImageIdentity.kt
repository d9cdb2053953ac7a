package com.android.altlang.dap.adapterkit.image

/** What identifies a native (ELF) image: its GNU build ids, its SONAME and its word size. */
data class NativeImageIdentity(
  val buildIds: List<String>,
  val soname: String?,
  val is64Bit: Boolean,
) {
  /** The first build id, as symbol lookups key an image by. */
  val buildId: String? get() = buildIds.firstOrNull()
}
