// Stand-in for the IDE's com.android.tools.idea.ddms.DeviceNameProperties: what a device's name is made of.
package com.android.tools.idea.ddms

data class DeviceNameProperties(val model: String?, val manufacturer: String?, val buildVersion: String?, val apiLevel: String?)
