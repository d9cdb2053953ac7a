@file:JvmName("EnhancedProcessClientKt")

package com.android.tools.altlang.attach.process.impl

import com.android.ddmlib.Client
import com.android.ddmlib.IDevice
import com.android.tools.altlang.attach.process.ProcessInfo

/**
 * getProcessClientFromProcessInfo is used to synthesize a ddmlib Client that represents the given process.
 * This Client comes from device.getClients if one exists with a matching pid. Otherwise a new
 * Client instance is created.
 */
fun getProcessClientFromProcessInfo(device: IDevice, processInfo: ProcessInfo): Client {
  // If there is already an existing process client with this info, then return that element instead
  // of creating a new one.
  val existingClient = device.clients.singleOrNull { it.clientData.pid == processInfo.pid }
  // singleOrNull also yields null when several clients share the pid, so a client is synthesized
  // then too.
  if (existingClient != null) {
    return existingClient
  }

  // There is no process client with a matching pid so we need to synthesize one.
  val client = EnhancedProcessClient(device, processInfo.pid, processInfo.name)
  // Throws IllegalStateException if the device reports no CPU ABI.
  val deviceAbi = device.getProperty(IDevice.PROP_DEVICE_CPU_ABI) ?: error("Should have PROP_DEVICE_CPU_ABI")
  // Only these ABIs count as 32-bit, so "arm64-v8a" becomes "64-bit (arm64-v8a)".
  client.clientData.abi = when (deviceAbi) {
    "armeabi", "x86", "armeabi-v7a" -> "32-bit ($deviceAbi)"
    else -> "64-bit ($deviceAbi)"
  }
  return client
}
