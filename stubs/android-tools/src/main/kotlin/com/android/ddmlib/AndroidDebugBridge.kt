// Stand-in for ddmlib's AndroidDebugBridge: the devices adb lists (the adb stand-in's session on `adb.ports`), and the
// listeners told when a device comes or goes.
package com.android.ddmlib

import com.android.adblib.AdbSession
import com.android.adblib.DeviceState
import com.android.adblib.serialNumber
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AndroidDebugBridge private constructor(private val session: AdbSession) {
  /** The online devices. */
  val devices: Array<IDevice>
    get() = session.connectedDevices.value
      .filter { it.deviceInfoFlow.value.deviceState == DeviceState.ONLINE }
      .map { BridgeDevice(session, it.serialNumber) }
      .toTypedArray()

  interface IDeviceChangeListener {
    fun deviceConnected(device: IDevice)

    fun deviceDisconnected(device: IDevice)

    fun deviceChanged(device: IDevice, changeMask: Int)
  }

  /** Told when a client (a debuggable process) changes, [changeMask] saying what (Client.CHANGE_*). */
  fun interface IClientChangeListener {
    fun clientChanged(client: Client, changeMask: Int)
  }

  companion object {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val listeners = CopyOnWriteArrayList<IDeviceChangeListener>()
    private val instance: AndroidDebugBridge by lazy {
      AndroidDebugBridge(AdbSession.fromSettings(scope)).also { bridge ->
        // Like adb's server when it starts, the bridge lists the devices that are up before it is first used.
        bridge.session.awaitFirstPoll(5_000)
        scope.launch {
          var known = emptySet<String>()
          bridge.session.connectedDevices.collect { connected ->
            val now = connected.map { it.serialNumber }.toSet()
            (now - known).forEach { serial -> listeners.forEach { it.deviceConnected(BridgeDevice(bridge.session, serial)) } }
            (known - now).forEach { serial -> listeners.forEach { it.deviceDisconnected(BridgeDevice(bridge.session, serial)) } }
            known = now
          }
        }
      }
    }

    @JvmStatic fun getBridge(): AndroidDebugBridge? = instance

    @JvmStatic fun addDeviceChangeListener(listener: IDeviceChangeListener) {
      instance
      listeners += listener
    }

    private val clientListeners = CopyOnWriteArrayList<IClientChangeListener>()

    /** Adds a listener of client changes; the adb stand-in reports none (its processes never wait for a debugger). */
    @JvmStatic fun addClientChangeListener(listener: IClientChangeListener) {
      clientListeners += listener
    }

    @JvmStatic fun removeClientChangeListener(listener: IClientChangeListener) {
      clientListeners -= listener
    }

    @JvmStatic fun removeDeviceChangeListener(listener: IDeviceChangeListener) {
      listeners -= listener
    }
  }
}
