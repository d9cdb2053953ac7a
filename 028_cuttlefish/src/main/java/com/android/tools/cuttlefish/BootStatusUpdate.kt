package com.android.tools.cuttlefish

import com.android.sdklib.deviceprovisioner.DeviceProperties

/** Notification that the boot completed status has changed for the device with the given [session] ID. */
internal data class BootStatusUpdate(val session: Int, val properties: DeviceProperties?) : CuttlefishDeviceHandleMessage
