// Stand-in for layoutlib-api's com.android.resources.NightMode: whether the device is in night mode.
package com.android.resources

enum class NightMode { NOTNIGHT, NIGHT }
