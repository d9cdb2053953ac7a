package com.android.tools.asfp.debug.dap.soong

/**
 * Exception describing a conflict between incompatible [SoongTargetDescriptor]
 * records for the same module.
 *
 * This exception helps to detect divergence between our different sources of truth from the
 * Soong universe.
 */
class SoongModuleMismatchException(
  val moduleName: String,
  val field: String,
  val blueprintValue: Any?,
  val moduleInfoValue: Any?,
  val bpDir: String?
) : RuntimeException(
  "Soong module mismatch for '$moduleName' " +
    "(bpDir=${bpDir ?: "unknown"}) " +
    "on '$field': Android.bp reported [$blueprintValue], " +
    "but module-info.json reported [$moduleInfoValue]"
)
