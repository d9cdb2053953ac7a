package com.android.tools.asfp.process.impl

import com.android.ddmlib.Client
import com.android.ddmlib.IDevice
import com.android.tools.asfp.process.ProcessInfo

/**
 * Converts [ProcessInfo] to [Client] for the ASFP use case
 */
internal fun getProcessClientFromProcessInfo(device: IDevice, processInfo: ProcessInfo): Client {
    val client = device.clients.singleOrNull { it.clientData.pid == processInfo.pid }
    if (client != null) return client

    // No single matching client on the device: create a new Client instance to represent the process.
    val newClient = AsfpProcessClient(
        device = device,
        pid = processInfo.pid,
        packageName = processInfo.name
    )
    // A missing CPU ABI property throws IllegalStateException instead of returning a client.
    val deviceAbi = device.getProperty(IDevice.PROP_DEVICE_CPU_ABI)
        ?: error("Should have PROP_DEVICE_CPU_ABI")
    // Only these three ABIs count as 32-bit; any other value, e.g. "arm64-v8a", becomes "64-bit
    // (arm64-v8a)".
    newClient.clientData.abi = when {
        deviceAbi == "armeabi" || deviceAbi == "x86" || deviceAbi == "armeabi-v7a" -> "32-bit ($deviceAbi)"
        else -> "64-bit ($deviceAbi)"
    }
    return newClient
}
