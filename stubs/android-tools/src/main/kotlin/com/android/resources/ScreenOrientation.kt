// Stand-in for layoutlib-api's com.android.resources.ScreenOrientation: how the screen is held.
package com.android.resources

enum class ScreenOrientation { PORTRAIT, LANDSCAPE }
