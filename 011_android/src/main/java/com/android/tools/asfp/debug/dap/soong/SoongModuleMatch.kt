package com.android.tools.asfp.debug.dap.soong

/**
 * A matched Soong module, carrying both the descriptor and metadata about how
 * the match was determined.
 *
 * Unlike a plain descriptor, this includes [matchedByExactDevicePath] which
 * indicates whether the match came from an exact device path.
 */
data class SoongModuleMatch(
  val descriptor: SoongTargetDescriptor,
  val matchedByExactDevicePath: Boolean
)
