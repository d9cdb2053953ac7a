// Stand-in for the IDE's com.android.tools.idea.ddms.DeviceNamePropertiesFetcher: a device's name properties, read from its
// properties (ro.product.model, ro.product.manufacturer, ro.build.version.release, ro.build.version.sdk) and kept.
package com.android.tools.idea.ddms

import com.android.ddmlib.IDevice
import com.google.common.util.concurrent.FutureCallback
import com.intellij.openapi.Disposable
import java.util.concurrent.ConcurrentHashMap

/**
 * The parentDisposable argument is never used here, while the IDE's fetcher is disposed together
 * with it.
 */
class DeviceNamePropertiesFetcher(parentDisposable: Disposable, private val callback: FutureCallback<DeviceNameProperties>) {
  private val known = ConcurrentHashMap<String, DeviceNameProperties>()

  operator fun get(device: IDevice): DeviceNameProperties = known.getOrPut(device.serialNumber) {
    runCatching {
      DeviceNameProperties(device.getProperty("ro.product.model"), device.getProperty("ro.product.manufacturer"),
        device.getProperty("ro.build.version.release"), device.getProperty("ro.build.version.sdk"))
    }.onFailure(callback::onFailure).getOrDefault(DeviceNameProperties(null, null, null, null)).also(callback::onSuccess)
  }
}
