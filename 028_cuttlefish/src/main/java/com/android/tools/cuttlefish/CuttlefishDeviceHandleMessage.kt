/*
 * Sealed marker for device handle messages; every implementation must sit in this module and
 * package.
 */
package com.android.tools.cuttlefish

sealed interface CuttlefishDeviceHandleMessage
