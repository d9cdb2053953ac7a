package com.android.studio.ml.device

import com.android.sdklib.deviceprovisioner.DeviceHandle
import com.android.tools.idea.deviceprovisioner.DeviceProvisionerService
import com.google.aiplugin.agents.Response
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/** How long a first look waits for the device list, which adb fills shortly after the project's provisioner starts. */
private const val DEVICE_LIST_WAIT_MILLIS = 3000L

/** The devices of [project]'s device provisioner that adb reaches now. */
suspend fun currentRunningDevices(project: Project): List<DeviceHandle> {
  val devices = project.service<DeviceProvisionerService>().deviceProvisioner.devices
  return withTimeoutOrNull(DEVICE_LIST_WAIT_MILLIS) { devices.first { list -> list.any { it.state.isOnline } } }
    .orEmpty()
    .filter { it.state.isOnline }
}

@JvmName("currentRunningDevicesOf")
suspend fun Project.currentRunningDevices(): List<DeviceHandle> = currentRunningDevices(this)

/** Runs [block] on the one running device, or answers with an error when none or several run. */
@JvmName("withExactlyOneDeviceOf")
suspend fun List<DeviceHandle>.withExactlyOneDevice(block: suspend (DeviceHandle) -> Response): Response =
  when (size) {
    0 -> Response.error("No running device found. Start or connect a device first.", Response.ToolExecutionStatus.ERROR_OCCURRED)
    1 -> block(single())
    else ->
      Response.error(
        "More than one device is running (${joinToString { it.state.properties.title }}). Keep only one device running.",
        Response.ToolExecutionStatus.ERROR_OCCURRED,
      )
  }

suspend fun withExactlyOneDevice(devices: List<DeviceHandle>, block: suspend (DeviceHandle) -> Response): Response =
  devices.withExactlyOneDevice(block)
