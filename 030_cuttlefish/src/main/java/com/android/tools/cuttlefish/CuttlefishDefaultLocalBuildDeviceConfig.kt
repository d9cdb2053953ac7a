/*
 * Describes a device built from a local repository checkout and a lunch target.
 */
package com.android.tools.cuttlefish

internal data class CuttlefishDefaultLocalBuildDeviceConfig(
    val repoRoot: String,
    val lunchTarget: String,
) : CuttlefishDeviceConfig
