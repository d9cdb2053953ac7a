/*
 * Holds one device's serial, API level and supported ABIs.
 */
package com.android.tools.asfp.run.nativetest

data class NativeTestDevice(
  val serial: String,
  val apiLevel: Int,
  val abis: List<String>,
)
