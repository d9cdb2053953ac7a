// Stand-in for the Android tools' SdkConstants: the constants the project reads.
package com.android

object SdkConstants {
  /** The id of a device's built-in display. */
  const val PRIMARY_DISPLAY_ID = 0
}
