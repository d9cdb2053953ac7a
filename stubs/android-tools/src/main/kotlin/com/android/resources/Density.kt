// Stand-in for layoutlib-api's com.android.resources.Density: a screen density bucket with its dots per inch.
package com.android.resources

enum class Density(val dpiValue: Int) { MEDIUM(160) }
