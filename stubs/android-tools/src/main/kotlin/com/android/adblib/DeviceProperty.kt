// Stand-in for adblib's DeviceProperty: one getprop entry.
package com.android.adblib

data class DeviceProperty(val name: String, val value: String)
