package com.android.tools.altlang.attach.process.impl

/**
 * Both flags default to false when the device does not report them.
 */
val MONITOR_DEVICE_ONLINE = DeviceProperty("monitor.online", false)
val MONITOR_DEVICE_IS_ROOT = DeviceProperty("monitor.is_root", false)

val MONITOR_RO_DEBUGGABLE = DeviceProperty("ro.debuggable", "")
val MONITOR_JDWP_ENABLED = DeviceProperty("persist.debug.dalvik.vm.jdwp.enabled", "")
