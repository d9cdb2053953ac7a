package com.android.tools.altlang.attach.process.impl

/**
 * List of interesting device properties.
 */

val MONITOR_DEVICE_ONLINE = DeviceProperty<Boolean>("monitor.online",
  false)

/**
 * The second argument is false for these Boolean monitor flags and an empty string for the string
 * properties below.
 */
val MONITOR_DEVICE_IS_ROOT = DeviceProperty<Boolean>("monitor.is_root",
  false)

val MONITOR_RO_DEBUGGABLE = DeviceProperty<String>("ro.debuggable",
  "")

val MONITOR_SYS_BOOT_COMPLETED = DeviceProperty<String>("sys.boot_completed",
  "")

val MONITOR_JDWP_ENABLED = DeviceProperty<String>("persist.debug.dalvik.vm.jdwp.enabled",
  "")

val MONITOR_TRADEFED_SYS_BOOT_COMPLETED = DeviceProperty<String>("sys.bootstat.first_boot_completed",
  "")
