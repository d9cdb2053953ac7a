/*
 * Sealed marker type with no members; its implementations must share this module and package.
 */
package com.android.tools.cuttlefish

sealed interface CuttlefishDeviceHandleMessage
