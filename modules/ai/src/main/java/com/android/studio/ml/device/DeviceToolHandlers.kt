/*
 * Implements two device tools on top of the project's device provisioner. One lists every known
 * device as JSON. The other finds a device by id or title and answers with its adb serial number,
 * first activating the device and waiting for it to connect if it is not yet connected. Both call
 * currentRunningDevices before reading the full list through allDevices.
 */
package com.android.studio.ml.device

import com.android.adblib.serialNumber
import com.android.sdklib.deviceprovisioner.DeviceHandle
import com.android.sdklib.deviceprovisioner.DeviceState
import com.android.tools.idea.deviceprovisioner.DeviceProvisionerService
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.gson.GsonBuilder
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The activated device gets up to one minute to connect.
 */
private const val CONNECT_TIMEOUT_MILLIS = 60_000L

/**
 * Reads the flow's current value once without waiting, so the list includes offline devices.
 */
private fun allDevices(project: Project): List<DeviceHandle> =
  project.service<DeviceProvisionerService>().deviceProvisioner.devices.value

/** Lists the provisioner's devices, connected or not, as the JSON that [ListDevicesTool]'s result describes. */
class ListDevicesToolCreateHandler(private val context: ToolContext) : ToolHandler {
  override suspend fun handle(): Response {
    // The returned list is ignored; the call only waits up to its timeout for an online device to
    // appear.
    currentRunningDevices(context.project) // lets a provisioner that just started list the connected devices
    val devices = allDevices(context.project).map { device ->
      val state = device.state
      mapOf(
        "id" to device.id.identifier,
        "name" to state.properties.title,
        "adbSerialNumber" to state.connectedDevice?.serialNumber,
        "isConnected" to (state is DeviceState.Connected),
        "isRemote" to (state.properties.isRemote == true),
      )
    }
    // serializeNulls keeps the adbSerialNumber key, with a null value, for devices that are not
    // connected.
    return Response.success(GsonBuilder().serializeNulls().create().toJson(devices))
  }
}

/** Makes the device named in [args] available: a connected one answers its serial number, another is activated first. */
class ConnectDeviceToolCreateHandler(private val context: ToolContext, private val args: ConnectDeviceArgs) : ToolHandler {
  override suspend fun handle(): Response {
    currentRunningDevices(context.project)
    // The first device in list order whose id or title matches wins. If two devices share a title,
    // the earlier one is taken.
    val device = allDevices(context.project).firstOrNull { it.id.identifier == args.name || it.state.properties.title == args.name }
      ?: return Response.error("No device named ${args.name}. Use list_devices to find the device ids.", Response.ToolExecutionStatus.ERROR_OCCURRED)
    // A device that is already connected answers at once, without being activated.
    device.state.connectedDevice?.let { return Response.success(it.serialNumber) }
    val activation = device.activationAction
      ?: return Response.error("${args.name} cannot be started from the IDE.", Response.ToolExecutionStatus.ERROR_OCCURRED)
    activation.activate()
    // Waits on the device's state flow for the first state that has a connected device. The result
    // is null when the timeout passes first, which produces the "did not connect" error.
    val connected = withTimeoutOrNull(CONNECT_TIMEOUT_MILLIS) { device.stateFlow.first { it.connectedDevice != null } }
    return connected?.connectedDevice?.let { Response.success(it.serialNumber) }
      ?: Response.error("${args.name} did not connect.", Response.ToolExecutionStatus.ERROR_OCCURRED)
  }
}
