/*
 * Claims adb devices whose serial starts with a wildcard or loopback address and matches each
 * one's port against the Cuttlefish fleet listing to find its group and instance. It keeps one
 * handle per "group/instance" key in a shared map, and republishes the devices flow from that map
 * after every claim and every delete callback. Each handle rebuilds its properties whenever a
 * device connects and passes the device on through a message channel. Its public state is mapped
 * from an internal state flow. Deleting a handle deletes the whole group through the manager,
 * drops the handle from the plugin, waits for the Disconnected state and then cancels the handle's
 * scope.
 */
package com.android.tools.cuttlefish

import com.android.adblib.ConnectedDevice
import com.android.adblib.deviceProperties
import com.android.adblib.serialNumber
import com.android.adblib.utils.createChildScope
import com.android.sdklib.deviceprovisioner.ActivationAction
import com.android.sdklib.deviceprovisioner.CreateDeviceAction
import com.android.sdklib.deviceprovisioner.DeactivationAction
import com.android.sdklib.deviceprovisioner.DeviceAction
import com.android.sdklib.deviceprovisioner.DeviceActionCanceledException
import com.android.sdklib.deviceprovisioner.DeviceHandle
import com.android.sdklib.deviceprovisioner.DeviceId
import com.android.sdklib.deviceprovisioner.DeviceProperties
import com.android.sdklib.deviceprovisioner.DeviceProvisionerPlugin
import com.android.sdklib.deviceprovisioner.DeviceState
import com.android.sdklib.deviceprovisioner.EmulatorType
import com.android.sdklib.deviceprovisioner.asMap
import com.android.tools.cuttlefish.hostorch.KtorCuttlefishHostOrchestratorClient
import com.android.tools.cuttlefish.utils.OperationResult
import com.android.tools.idea.deviceprovisioner.DeletableDeviceHandle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import icons.StudioIcons
import io.ktor.client.engine.cio.CIO
import java.awt.Component
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * By default the device manager talks to the host orchestrator through a Ktor client on the CIO
 * engine; callers can pass a different manager.
 */
class CuttlefishDeviceProvisionerPlugin(
    val project: Project,
    val coroutineScope: CoroutineScope,
    private val cuttlefishDeviceManager: CuttlefishDeviceManager = CuttlefishHostOrchestratorDeviceManager(KtorCuttlefishHostOrchestratorClient(CIO.create())),
) : DeviceProvisionerPlugin {
    private val logService = CuttlefishLogService.getInstance(project)
    private val logger = Logger.getInstance(CuttlefishDeviceProvisionerPlugin::class.java)
    /**
     * Handles are keyed by "groupName/instanceName", so a device that reconnects gets back its
     * existing handle. The map's values are the only source for _devices.
     */
    private val deviceHandles = HashMap<String, CuttlefishDeviceHandle>()
    override val priority: Int = 10

    private val _devices = MutableStateFlow<List<DeviceHandle>>(emptyList())
    override val devices: StateFlow<List<DeviceHandle>> = _devices.asStateFlow()

    override suspend fun claim(device: ConnectedDevice): DeviceHandle? {
        if (!(device.serialNumber.startsWith("0.0.0.0") || device.serialNumber.startsWith("127.0.0.1"))) {
            return null
        }
        logger.debug("Cuttlefish device connected: ${device.serialNumber}")
        // The fleet is queried on every claim; if the query fails the device is not claimed.
        val fleetResult = cuttlefishDeviceManager.fleet()
        logger.debug("Cvd fleet output: $fleetResult")
        if (fleetResult.isError()) {
            return null
        }
        val fleet = fleetResult.ok()
        val port = device.serialNumber.substringAfterLast(":").toIntOrNull() ?: return null
        // Takes the first group with an instance on this adb port, then the name of the first
        // matching instance in that group.
        val group = fleet.groups.firstOrNull { g -> g.instances.any { it.adbPort == port } }
        val instance = group?.instances?.firstOrNull { it.adbPort == port }?.instanceName
        val groupName = group?.groupName
        logger.debug("Group name: $groupName")
        logger.debug("Instance name: $instance")
        if (groupName == null || instance == null) {
            logger.debug("Group or instance is null")
            return null
        }
        // getOrPut reuses an existing handle, so its id, scope and state flows last across
        // reconnections.
        val dh = deviceHandles.getOrPut("$groupName/$instance") {
            CuttlefishDeviceHandle(
                project = project,
                coroutineScope = coroutineScope,
                groupName = groupName,
                instanceName = instance,
                cuttlefishDeviceManager = cuttlefishDeviceManager,
            ) {
                // This is the delete callback: it removes the handle and republishes the list, so
                // a deleted device disappears from devices.
                deviceHandles.remove("$groupName/$instance")
                _devices.update { deviceHandles.values.toList() }
            }
        }
        // Properties are refreshed before the handle is published; this call suspends until the
        // channel message is received.
        dh.updateConnectedDevice(device)
        _devices.update { deviceHandles.values.toList() }
        return dh
    }

    class CuttlefishDeviceHandle(
        val project: Project,
        coroutineScope: CoroutineScope,
        val groupName: String,
        val instanceName: String,
        val cuttlefishDeviceManager: CuttlefishDeviceManager,
        private val onDelete: () -> Unit,
    ) : DeletableDeviceHandle {
        private var connectedDevice: ConnectedDevice? = null
        private val logger = Logger.getInstance(CuttlefishDeviceHandle::class.java)

        /**
         * The group and instance names are joined with no separator.
         */
        override val id = DeviceId("Cuttlefish", false, "Cuttlefish$groupName$instanceName")

        /**
         * A supervisor child scope keeps one failed child job from cancelling the handle's other
         * flows; delete cancels it.
         */
        override val scope: CoroutineScope = coroutineScope.createChildScope(isSupervisor = true)

        // A channel for communication between the actions and the stateFlow
        internal val messageChannel = Channel<CuttlefishDeviceHandleMessage>()
        /**
         * This stays null until updateConnectedDevice first runs.
         */
        private var _properties : DeviceProperties? = null

        /**
         * Channel() without a capacity is a rendezvous channel, so the send at the end waits for a
         * receiver.
         */
        suspend fun updateConnectedDevice(device: ConnectedDevice) {
            connectedDevice = device
            val propertyBuilder = DeviceProperties.Builder()
            propertyBuilder.readCommonProperties(device.deviceProperties().all().asMap())
            // Each connection gets a fresh random connection id.
            propertyBuilder.populateDeviceInfoProto("LocalEmulator", device.serialNumber, HashMap(), propertyBuilder.randomConnectionId())
            propertyBuilder.isVirtual = true
            propertyBuilder.emulatorType = EmulatorType.CUTTLEFISH
            propertyBuilder.icon = StudioIcons.Avd.DEVICE_PHONE
            _properties = propertyBuilder.build()
            messageChannel.send(ConnectedDeviceUpdate(device))
        }

        /**
         * These placeholder properties have no serial and back the initial Disconnected state used
         * before any device connects.
         */
        private fun deviceProperties(): DeviceProperties {
            val properties = DeviceProperties.Builder().apply {
                    icon = StudioIcons.Avd.DEVICE_PHONE
                    model = "Cuttlefish"
                    manufacturer = "Google"
                    isVirtual = true
                    emulatorType = EmulatorType.CUTTLEFISH
                    isRemote = true
                    populateDeviceInfoProto("LocalEmulator", null, emptyMap(), "")
                }.build()
            return properties
        }

        /**
         * Eager sharing starts collecting in the handle's scope right away, so states are tracked
         * even before any subscriber appears.
         */
        private val internalStateFlow: StateFlow<InternalState> =
            flow { emitInternalStates(this) }
                .stateIn(scope, SharingStarted.Eagerly, InternalState(DeviceState.Disconnected(deviceProperties())))

        override val stateFlow: StateFlow<DeviceState> =
            internalStateFlow.map { it.deviceState }.stateIn(scope, SharingStarted.Eagerly, DeviceState.Disconnected(deviceProperties()))

        override val activationAction: ActivationAction =
            CuttlefishActivationAction(this)

        override val deactivationAction: DeactivationAction =
            CuttlefishDeactivationAction(this)

        /**
         * The manager deletes the entire group. On error the failure is logged, a notification is
         * shown and DeviceActionCanceledException is thrown, so onDelete never runs.
         */
        override suspend fun delete(project: Project?) {
            logger.debug("Device delete called")
            val result = cuttlefishDeviceManager.delete(groupName)
            if (result is OperationResult.Error) {
                val errorMsg = result.value
                CuttlefishLogService.getInstance(this.project)
                    .logError("Failed to delete Cuttlefish device $groupName/$instanceName: $errorMsg")
                showCuttlefishErrorNotification(this.project, "Failed to delete Cuttlefish device.", "Operation resulted in error")
                throw DeviceActionCanceledException("Failed to delete cuttlefish device: $errorMsg")
            }
            onDelete()
            // Waiting for Disconnected before cancelling the scope lets the state flows record the
            // disconnection; cancelling first would stop them.
            stateFlow.first { it is DeviceState.Disconnected }
            scope.cancel()
        }

        override val isDeleteEnabled: Boolean
            get() = true

        /**
         * Returns a presentation whose enabled flag follows the device state, starting from the
         * receiver's own value.
         */
        private fun DeviceAction.Presentation.enabledIf(
            condition: (DeviceState) -> Boolean,
        ): StateFlow<DeviceAction.Presentation> =
            stateFlow.map { copy(enabled = condition(it)) }
                .stateIn(scope, SharingStarted.Eagerly, this)
    }

    override val createDeviceAction: CreateDeviceAction = object : CreateDeviceAction {
        // The presentation never changes, so a plain MutableStateFlow exposed read-only is enough.
        override val presentation: StateFlow<DeviceAction.Presentation> =
            MutableStateFlow(CuttlefishDefaultDeviceActionPresentation.fromContext().copy("Create Cuttlefish Device")).asStateFlow()
          override suspend fun create(parent: Component) {
              // Creation runs on the Swing event dispatch thread through Dispatchers.EDT; the
              // parent component is not used here.
              withContext(Dispatchers.EDT) {
                  this@CuttlefishDeviceProvisionerPlugin.createDeviceOnEdt()
              }
          }
      }
}
