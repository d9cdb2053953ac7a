package com.android.altlang.dap.adapterkit.image

/** What identifies a native (ELF) image: its GNU build ids, its SONAME, its word size and the libraries it needs. */
data class NativeImageIdentity(
  val buildIds: List<String>,
  val soname: String?,
  val is64Bit: Boolean,
  /** The SONAMEs of the libraries it links against (its DT_NEEDED entries). */
  val needed: List<String> = emptyList(),
) {
  /** The first build id, as symbol lookups key an image by. */
  val buildId: String? get() = buildIds.firstOrNull()
}
