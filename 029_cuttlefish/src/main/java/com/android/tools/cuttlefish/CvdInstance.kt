/*
 * Holds one instance's adb port, name and status string.
 */
package com.android.tools.cuttlefish

data class CvdInstance(val adbPort: Int, val instanceName: String, val status: String)
