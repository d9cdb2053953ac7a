/*
 * Adapts adb device connect, disconnect and change callbacks into a flow. Collecting it registers
 * a listener that queues events, and the loop emits them in arrival order, waiting pollFrequency
 * milliseconds while the queue is empty.
 */
package com.android.tools.asfp.process.impl

import com.android.ddmlib.AndroidDebugBridge
import com.android.ddmlib.IDevice
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal fun trackDeviceChanges(
    pollFrequency: Long
): Flow<DeviceChange> = flow {
    // Callbacks may arrive on another thread, so a concurrent queue passes events to the
    // collecting coroutine.
    val changes = ConcurrentLinkedQueue<DeviceChange>()
    val listener =
        object : AndroidDebugBridge.IDeviceChangeListener {
            override fun deviceConnected(device: IDevice) {
                changes.add(DeviceChange.DeviceConnected(device))
            }

            override fun deviceDisconnected(device: IDevice) {
                changes.add(DeviceChange.DeviceDisconnected(device))
            }

            override fun deviceChanged(
                device: IDevice, changeMask: Int
            ) {
                changes += DeviceChange.DeviceChanged(
                    device, changeMask
                )
            }
        }

    AndroidDebugBridge.addDeviceChangeListener(listener)
    try {
        while (true) {
            // When the queue is empty, the loop waits pollFrequency ms. The delay is also where
            // cancellation is seen if no events arrive.
            val change = changes.poll() ?: run {
                delay(pollFrequency)
                continue
            }

            emit(change)
        }
    } finally {
        // This also runs on cancellation, so the listener is unregistered once collection stops.
        AndroidDebugBridge.removeDeviceChangeListener(listener)
    }
}
