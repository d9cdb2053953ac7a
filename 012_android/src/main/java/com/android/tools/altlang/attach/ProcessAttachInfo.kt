/*
 * Immutable value holding a device serial, a process's identity and paths, and Java and native
 * flags.
 */
package com.android.tools.altlang.attach

data class ProcessAttachInfo(
  val serialNumber: String,
  val pid: Int,
  val processName: String,
  val executablePath: String,
  val applicationPath: String?,
  val wantJava: Boolean,
  val wantNative: Boolean
)
