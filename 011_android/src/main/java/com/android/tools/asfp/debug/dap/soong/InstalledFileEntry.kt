package com.android.tools.asfp.debug.dap.soong

/**
 * One installed file of a variant.
 *
 * [variant] identifies the variant the file belongs to.
 * [rawPath] is the Soong fake path, e.g. out/target/product/generic_arm64/testcases/libfoo/arm64/libfoo.so.
 * [devicePath] is the device-side path, e.g. /data/nativetest64/libfoo/libfoo.so.
 * [fileName] is the installed file name, e.g. libfoo.so.
 * [isExecutable] indicates whether the file is executable.
 */
internal data class InstalledFileEntry (
  val variant: String,
  val rawPath: String,
  val devicePath: String?,
  val fileName: String,
  val isExecutable: Boolean,
)
