/*
 * Connects Cuttlefish virtual devices to the device provisioner. claim maps an adb connection to a
 * cvd group and instance by the connection's port, and keeps one handle per group/instance pair.
 * Each handle passes connection updates through a channel into an internal state flow, and the
 * public device state and action presentations are derived from that flow. After each claim the
 * handle receives its new connection first, and then the plugin's devices list is rebuilt from the
 * handle map. Device creation switches to the EDT.
 */
package com.android.tools.cuttlefish

import com.android.adblib.ConnectedDevice
import com.android.adblib.deviceProperties
import com.android.adblib.serialNumber
import com.android.sdklib.deviceprovisioner.ActivationAction
import com.android.sdklib.deviceprovisioner.CreateDeviceAction
import com.android.sdklib.deviceprovisioner.DeactivationAction
import com.android.sdklib.deviceprovisioner.DeviceAction
import com.android.sdklib.deviceprovisioner.DeviceHandle
import com.android.sdklib.deviceprovisioner.DeviceId
import com.android.sdklib.deviceprovisioner.DeviceProperties
import com.android.sdklib.deviceprovisioner.DeviceProvisionerPlugin
import com.android.sdklib.deviceprovisioner.DeviceState
import com.android.sdklib.deviceprovisioner.asMap
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import icons.StudioIcons
import java.awt.Component
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class CuttlefishDeviceProvisionerPlugin(
  val project: Project,
  val coroutineScope: CoroutineScope
) : DeviceProvisionerPlugin {

  private val logger = Logger.getInstance(CuttlefishDeviceProvisionerPlugin::class.java)
  private val cuttlefishDeviceManager = CuttlefishDeviceManagerImpl()

  /**
   * Keyed by "group/instance". Nothing here removes entries, so an instance that reconnects gets
   * back its existing handle and id.
   */
  private val deviceHandles = HashMap<String, CuttlefishDeviceHandle>()

  override val priority: Int = 10

  private val _devices = MutableStateFlow<List<DeviceHandle>>(emptyList())
  override val devices: StateFlow<List<DeviceHandle>> = _devices.asStateFlow()

  override suspend fun claim(device: ConnectedDevice): DeviceHandle? {
    // Only devices whose serial number starts with "0.0.0.0" are claimed
    if (!device.serialNumber.startsWith("0.0.0.0")) return null
    logger.debug("Claim called!!!!!")
    logger.debug("Cuttlefish device connected: ${device.serialNumber}")
    val fleet = cuttlefishDeviceManager.fleet()
    logger.debug("Cvd fleet output: $fleet")
    val port = device.serialNumber.substringAfterLast(":").toIntOrNull() ?: return null
    // Picks the first group with an instance on this port. If fleet() returned null, group stays
    // null and the check below rejects the device.
    val group = fleet?.groups?.firstOrNull { it.instances.any { instance -> instance.adbPort == port } }
    val instanceName = group?.instances?.firstOrNull { it.adbPort == port }?.instanceName
    val groupName = group?.groupName
    logger.debug("Group name: $groupName")
    logger.debug("Instance name: $instanceName")
    if (groupName == null || instanceName == null) {
      logger.debug("Group or instance is null")
      return null
    }
    val key = "$groupName/$instanceName"
    // getOrPut makes repeated claims of the same instance share one handle, so its state flow and
    // actions carry over.
    return deviceHandles.getOrPut(key) {
      CuttlefishDeviceHandle(
        project,
        coroutineScope,
        groupName,
        instanceName,
        cuttlefishDeviceManager
      )
    }.also {
      it.updateConnectedDevice(device)
      // Publishes a snapshot of every handle, including handles whose devices are no longer
      // connected.
      _devices.update { deviceHandles.values.toList() }
    }
  }

  class CuttlefishDeviceHandle(
    val project: Project,
    coroutineScope: CoroutineScope,
    groupName: String,
    instanceName: String,
    val cuttlefishDeviceManager: CuttlefishDeviceManager
  ) : DeviceHandle {

    private val logger = Logger.getInstance(CuttlefishDeviceHandle::class.java)

    /**
     * Group and instance are joined with no separator: group "g" and instance "i" give
     * "Cuttlefishgi".
     */
    override val id: DeviceId = DeviceId("Cuttlefish", false, "Cuttlefish$groupName$instanceName")

    override val scope: CoroutineScope = coroutineScope

    private var connectedDevice: ConnectedDevice? = null

    private val messageChannel = Channel<CuttlefishDeviceHandleMessage>()

    /**
     * Sharing starts eagerly, so the message collector runs from construction. The channel is
     * unbuffered, so each send suspends until the message is received.
     */
    private val internalStateFlow: StateFlow<InternalState> =
      flow { collectInternalState(messageChannel, null) }
        .stateIn(
          scope,
          SharingStarted.Eagerly,
          InternalState(DeviceState.Disconnected(deviceProperties(), false))
        )

    /**
     * Exposes only the DeviceState part of the internal state, starting from the placeholder
     * Disconnected state.
     */
    override val stateFlow: StateFlow<DeviceState> =
      internalStateFlow
        .map { it.deviceState }
        .stateIn(scope, SharingStarted.Eagerly, DeviceState.Disconnected(deviceProperties()))

    private var _properties: DeviceProperties? = null

    override val activationAction: ActivationAction = createActivationAction(project, groupName, instanceName)

    override val deactivationAction: DeactivationAction = createDeactivationAction(project, groupName, instanceName)

    suspend fun updateConnectedDevice(device: ConnectedDevice) {
      // Kept alongside _properties, and both are set before the message is sent.
      this.connectedDevice = device
      _properties =
        DeviceProperties.Builder().apply {
          // Common properties are read from the connected device's full property map.
          readCommonProperties(device.deviceProperties().all().asMap())
          // Each new connection gets a fresh random connection id.
          populateDeviceInfoProto("LocalEmulator", device.serialNumber, hashMapOf(), randomConnectionId())
          isVirtual = true
          icon = StudioIcons.Avd.DEVICE_PHONE
        }.build()
      // Sent last, so the rest of the handle is already updated when the state flow learns of the
      // connection. It suspends the caller, claim, until the message is received.
      messageChannel.send(ConnectedDeviceUpdate(device))
    }

    /**
     * Placeholder properties for the initial Disconnected states, used before any device has
     * connected.
     */
    private fun deviceProperties(): DeviceProperties =
      DeviceProperties.Builder().apply {
        icon = StudioIcons.Avd.DEVICE_PHONE
        model = "Cuttlefish"
        manufacturer = "Google"
        isVirtual = true
        isRemote = true
        populateDeviceInfoProto("LocalEmulator", null, emptyMap(), "")
      }.build()

    // Presentation whose enabled flag follows the device state
    private fun DeviceAction.Presentation.enabledIf(
      condition: (DeviceState) -> Boolean
    ): StateFlow<DeviceAction.Presentation> =
      stateFlow
        .map { this.copy(enabled = condition(it)) }
        .stateIn(scope, SharingStarted.Eagerly, this)
  }

  override val createDeviceAction: CreateDeviceAction =
    object : CreateDeviceAction {
      // A fixed presentation that never changes.
      override val presentation: StateFlow<DeviceAction.Presentation> =
        MutableStateFlow(CuttlefishDefaultDeviceActionPresentation.fromContext().copy("Create Cuttlefish Device")).asStateFlow()

      override suspend fun create(parent: Component) {
        // create does not return until createDeviceOnEdt has finished on the EDT.
        withContext(Dispatchers.EDT) {
          createDeviceOnEdt(project)
        }
      }

    }
}
