/*
 * Describes a Cuttlefish device built locally from target and host paths; config may be null.
 */
package com.android.tools.cuttlefish

data class CuttlefishLocalBuildDeviceConfig(val targetPath: String, val hostPath: String, val config:String?) : CuttlefishDeviceConfig
