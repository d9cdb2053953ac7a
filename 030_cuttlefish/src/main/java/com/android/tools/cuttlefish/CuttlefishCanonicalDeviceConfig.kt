package com.android.tools.cuttlefish

/**
 * Specifies that a canonical device configuration should be used.
 */
internal data class CuttlefishCanonicalDeviceConfig(
    val canonicalConfigPath: String,
    val overrideFlags: String?,
) : CuttlefishDeviceConfig
