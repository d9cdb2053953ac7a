// Stand-in for layoutlib-api's com.android.resources.UiMode: the device's UI mode (a phone's is NORMAL).
package com.android.resources

enum class UiMode { NORMAL }
