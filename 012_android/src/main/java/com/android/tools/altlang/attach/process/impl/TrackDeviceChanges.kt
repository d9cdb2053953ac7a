package com.android.tools.altlang.attach.process.impl

import com.android.ddmlib.AndroidDebugBridge
import com.android.ddmlib.IDevice
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Polls for [DeviceChange] instances, emitting them on a new [Flow].
 *
 * @param pollFrequency The period granularity to try and check for new device changes.
 * @return [Flow] of [DeviceChange] objects.
 */
fun trackDeviceChanges(pollFrequency: Long): Flow<DeviceChange> = flow {
    // Listener callbacks can arrive on other threads while the collector polls, so a concurrent
    // queue is used.
    val deviceChanges = ConcurrentLinkedQueue<DeviceChange>()
    val adbDeviceChangeListener = object : AndroidDebugBridge.IDeviceChangeListener {
        override fun deviceConnected(device: IDevice) {
            deviceChanges.add(DeviceChange.DeviceConnected(device.serialNumber))
        }

        override fun deviceDisconnected(device: IDevice) {
            deviceChanges.add(DeviceChange.DeviceDisconnected(device.serialNumber))
        }

        override fun deviceChanged(device: IDevice, changeMask: Int) {
            deviceChanges.add(DeviceChange.DeviceChanged(device.serialNumber, changeMask))
        }

    }

    // Each collection registers its own listener.
    AndroidDebugBridge.addDeviceChangeListener(adbDeviceChangeListener)
    try {
        while (true) {
            // Continuously fetch device changes, waiting if there are none.
            val change = deviceChanges.poll()
            if (change != null) {
                emit(change)
            } else {
                // Sleeps only once the queue is empty, so changes reach the collector in arrival
                // order, up to pollFrequency late.
                delay(pollFrequency)
            }
        }
    } finally {
        // The loop never ends on its own, so this runs only when collection is cancelled or fails;
        // without it the listener would stay registered and keep filling an unread queue.
        AndroidDebugBridge.removeDeviceChangeListener(adbDeviceChangeListener)
    }
}
