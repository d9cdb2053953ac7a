/*
 * The two kinds of TransitionRequest: starting the device or stopping it.
 */
package com.android.tools.cuttlefish

internal enum class TransitionType {
  ACTIVATION,
  DEACTIVATION,
}
