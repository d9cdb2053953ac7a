// Stand-in for ddmlib's ClientData: what is known of a device process (pid, package, description, ABI).
package com.android.ddmlib

class ClientData(
  val pid: Int,
  val packageName: String? = null,
  val clientDescription: String? = null,
  val abi: String? = null,
)
