/*
 * Common sealed type for device setup descriptions, so every implementation must be declared in
 * this module and package.
 */
package com.android.tools.cuttlefish

sealed interface CuttlefishDeviceConfig
