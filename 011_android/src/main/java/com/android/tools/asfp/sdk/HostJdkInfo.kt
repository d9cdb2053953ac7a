package com.android.tools.asfp.sdk

import java.nio.file.Path

/** The name and location of a host JDK. */
data class HostJdkInfo(
  val jdkName: String,
  val jdkPath: Path,
)
