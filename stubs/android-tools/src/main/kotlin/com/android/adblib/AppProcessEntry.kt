// Stand-in for adblib's AppProcessEntry: an app process the device reports on track-app.
package com.android.adblib

class AppProcessEntry(val pid: Int, val debuggable: Boolean, val profileable: Boolean, val userId: Int? = null)
