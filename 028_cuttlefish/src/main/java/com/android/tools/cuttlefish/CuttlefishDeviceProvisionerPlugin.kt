/*
 * Tracks Cuttlefish devices as provisioner handles kept in a map keyed by "group/instance". The
 * map is filled from the device cache at construction, then matched against the fleet listing in a
 * background coroutine. It also grows when adb connects a local device whose port matches a fleet
 * instance. Each handle sends connection, boot, disconnect and start/stop events through one
 * rendezvous channel into a single flow, which applies them one at a time to an InternalState.
 * Every change to the map is made under a lock on that map and ends by republishing the devices
 * list. Device creation runs a dialog on the EDT, then calls the manager on IO and waits for the
 * new handles to appear.
 */
package com.android.tools.cuttlefish

import com.android.sdklib.deviceprovisioner.ActivationAction
import com.android.sdklib.deviceprovisioner.DeactivationAction
import com.android.sdklib.deviceprovisioner.DeviceType
import com.android.tools.cuttlefish.hostorch.CuttlefishHostOrchestrator
import com.android.tools.cuttlefish.utils.NetworkUtils
import com.intellij.openapi.ui.Messages
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import com.android.adblib.ConnectedDevice
import com.android.adblib.deviceProperties
import com.android.adblib.serialNumber
import com.android.adblib.utils.createChildScope
import com.android.sdklib.deviceprovisioner.BootSnapshotAction
import com.android.sdklib.deviceprovisioner.ColdBootAction
import com.android.sdklib.deviceprovisioner.CreateDeviceAction
import com.android.sdklib.deviceprovisioner.CreateDeviceTemplateAction
import com.android.sdklib.deviceprovisioner.DeleteAction
import com.android.sdklib.deviceprovisioner.DeviceAction
import com.android.sdklib.deviceprovisioner.DeviceActionCanceledException
import com.android.sdklib.deviceprovisioner.DeviceHandle
import com.android.sdklib.deviceprovisioner.DeviceId
import com.android.sdklib.deviceprovisioner.DeviceProperties
import com.android.sdklib.deviceprovisioner.DeviceProvisionerPlugin
import com.android.sdklib.deviceprovisioner.DeviceState
import com.android.sdklib.deviceprovisioner.DeviceTemplate
import com.android.sdklib.deviceprovisioner.DuplicateAction
import com.android.sdklib.deviceprovisioner.EditAction
import com.android.sdklib.deviceprovisioner.EmulatorType
import com.android.sdklib.deviceprovisioner.Extension
import com.android.sdklib.deviceprovisioner.PairDeviceAction
import com.android.sdklib.deviceprovisioner.PairGlassesAction
import com.android.sdklib.deviceprovisioner.RepairDeviceAction
import com.android.sdklib.deviceprovisioner.ReservationAction
import com.android.sdklib.deviceprovisioner.ShowAction
import com.android.sdklib.deviceprovisioner.UnpairGlassesAction
import com.android.sdklib.deviceprovisioner.WipeDataAction
import com.android.sdklib.deviceprovisioner.asMap
import com.android.tools.cuttlefish.hostorch.KtorCuttlefishHostOrchestratorClient
import com.android.tools.cuttlefish.utils.OperationResult
import com.android.tools.idea.deviceprovisioner.DeletableDeviceHandle
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import icons.StudioIcons
import io.ktor.client.engine.cio.CIO
import java.awt.Component
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Map and cache key, e.g. group "g" and instance "1" give "g/1"; the DeviceId identifier is built
 * differently, with no separator.
 */
internal fun deviceKey(groupName: String, instanceName: String) = "$groupName/$instanceName"

/**
 * Pause between two reads of the boot flag, and also between retries after a failed boot-status
 * read.
 */
internal val BOOT_STATUS_RETRY_DELAY = 1.seconds

/**
 * Shows an error balloon with a "View log" action that brings up the Log tab of the Cuttlefish
 * tool window.
 */
internal fun showCuttlefishErrorNotification(
    project: Project,
    title: String,
    content: String,
) {
    val notification =
        Notification(
            "CuttlefishNotificationGroup",
            title,
            content,
            NotificationType.ERROR,
        )
    val showLogAction =
        object : NotificationAction("View log") {
            override fun actionPerformed(
                e: AnActionEvent,
                notification: Notification,
            ) {
                // Does nothing if the tool window or its Log tab is missing; CuttlefishLogService
                // only creates the tab when it first logs.
                val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Cuttlefish") ?: return
                val logContent = toolWindow.contentManager.findContent("Log") ?: return
                toolWindow.contentManager.setSelectedContent(logContent)
                toolWindow.activate(null, true)
            }
        }
    notification.addAction(showLogAction)
    // When getApplication() yields null, nothing is posted.
    ApplicationManager.getApplication()?.let { Notifications.Bus.notify(notification, project) }
}


/**
 * Adds support for Cuttlefish devices to the SDK Device Provisioner.
 *
 * Local devices are matched against the instances of the cvd fleet, and known devices are
 * kept in a cache so that they are listed even while they are not running.
 */
class CuttlefishDeviceProvisionerPlugin(
  val project: Project,
  val coroutineScope: CoroutineScope,
  private val cuttlefishDeviceManager: CuttlefishDeviceManager =
    CuttlefishHostOrchestratorDeviceManager(
      KtorCuttlefishHostOrchestratorClient(
        CIO.create()
      )
    ),
  private val deviceCache: CuttlefishDeviceCache = PersistentCuttlefishDeviceCache.getInstance()
) : DeviceProvisionerPlugin {
  private val logService = CuttlefishLogService.getInstance(project)
  private val logger = Logger.getInstance(CuttlefishDeviceProvisionerPlugin::class.java)

  /**
   * All reads and writes of this map and of deletedDeviceKeys happen inside
   * synchronized(deviceHandles); the same lock covers publishing.
   */
  private val deviceHandles = HashMap<String, CuttlefishDeviceHandle>()
  /**
   * Keys removed through a handle's delete; reconcileWithFleet will not create a handle for them
   * again, even if the fleet still lists them.
   */
  private val deletedDeviceKeys = HashSet<String>()
  /**
   * Always replaced with a full snapshot of deviceHandles.values, so list order follows HashMap
   * iteration.
   */
  private val _devices = MutableStateFlow<List<DeviceHandle>>(emptyList())
  override val devices = _devices.asStateFlow()

  override val priority = 10

  /**
   * Cached devices are listed synchronously before the first fleet query; the fleet reconciliation
   * then runs asynchronously in the plugin scope.
   */
  init {
    restoreCachedDevices()
    coroutineScope.launch { reconcileWithFleet() }
  }

  /**
   * If the device is local, queries the cvd fleet and matches the adb port of the device
   * serial against the instances reported in the fleet.
   */
  override suspend fun claim(device: ConnectedDevice): DeviceHandle? {
    if (!device.serialNumber.startsWith("0.0.0.0") && !device.serialNumber.startsWith("127.0.0.1")) {
      return null
    }
    logger.debug("Cuttlefish device connected: ${device.serialNumber}")

    // The fleet is queried again on every claim; an error result leaves the device unclaimed.
    val fleetResult = cuttlefishDeviceManager.fleet()
    logger.debug("Cvd fleet output: $fleetResult")
    if (fleetResult.isError()) {
      return null
    }
    val fleet = fleetResult.ok()
    val port = device.serialNumber.substringAfterLast(":").toIntOrNull() ?: return null
    // If several groups hold an instance with this port, the first group in fleet order wins.
    val matchingGroup = fleet.groups.firstOrNull { group ->
      group.instances.any { it.adbPort == port }
    }

    val instanceName = matchingGroup?.instances?.find {
      it.adbPort == port
    }?.instanceName
    val groupName = matchingGroup?.groupName

    logger.debug("Group name: $groupName")
    logger.debug("Instance name: $instanceName")

    if (groupName == null || instanceName == null) {
      logger.debug("Group or instance is null")
      return null
    }
    // An existing handle for the key is reused, so there is one handle per instance.
    // updateConnectedDevice suspends until the handle's state shows this device as Connected, and
    // only then is the list published.
    val handle = getOrCreateHandle(groupName, instanceName)
    handle.updateConnectedDevice(device)
    publishDevices()
    return handle
  }

  /**
   * Does not publish; callers must call publishDevices afterwards. A new handle starts from the
   * cached properties, if the cache has any.
   */
  private fun getOrCreateHandle(groupName: String, instanceName: String): CuttlefishDeviceHandle {
    synchronized(deviceHandles) {
      val key = deviceKey(groupName, instanceName)
      return deviceHandles.getOrPut(key) {
        createHandle(
          groupName,
          instanceName,
          cachedDevice = deviceCache[groupName, instanceName]
        )
      }
    }
  }

  /**
   * synchronized is reentrant, so this can also be called from blocks that already hold the lock.
   */
  private fun publishDevices() {
    synchronized(deviceHandles) {
      _devices.value = deviceHandles.values.toList()
    }
  }

  private fun createHandle(
    groupName: String,
    instanceName: String,
    cachedDevice: CachedCuttlefishDevice?
  ): CuttlefishDeviceHandle {
    val key = deviceKey(groupName, instanceName)
    // onDelete drops the key from the map, records it as deleted and publishes, then clears the
    // cache entry. onBooted writes the cache only while the key is still mapped, so a boot that
    // finishes after deletion or removal does not bring the entry back.
    return CuttlefishDeviceHandle(
      project = project,
      coroutineScope = coroutineScope,
      groupName = groupName,
      instanceName = instanceName,
      cuttlefishDeviceManager = cuttlefishDeviceManager,
      onDelete = {
        synchronized(deviceHandles) {
          deviceHandles.remove(key)
          deletedDeviceKeys += key
          publishDevices()
        }
        deviceCache.remove(groupName, instanceName)
      },
      cachedDevice = cachedDevice,
      onBooted = { properties ->
        if (synchronized(deviceHandles) { key in deviceHandles }) {
          deviceCache.put(
            CachedCuttlefishDevice.fromDeviceProperties(groupName, instanceName, properties)
          )
        }
      }
    )
  }

  /**
   * Runs from init before any fleet query, so devices from an earlier session are listed even
   * while they are not running.
   */
  private fun restoreCachedDevices() {
    val cachedDevices = deviceCache.getAll()
    if (cachedDevices.isEmpty()) {
      return
    }
    logger.debug("Restoring cached Cuttlefish devices: " + cachedDevices.map {
      deviceKey(
        it.groupName,
        it.instanceName
      )
    })
    synchronized(deviceHandles) {
      for (cachedDevice in cachedDevices) {
        val key = deviceKey(cachedDevice.groupName, cachedDevice.instanceName)
        // A handle already in the map for that key is left as it is.
        if (deviceHandles[key] == null) {
          deviceHandles[key] =
            createHandle(cachedDevice.groupName, cachedDevice.instanceName, cachedDevice)
        }
      }
      publishDevices()
    }
  }

  /**
   * Drops cached devices that the fleet no longer lists and adds handles for fleet instances that
   * are not yet tracked. Any failure keeps the current handles unchanged, and cancellation is
   * rethrown so the scope can cancel it.
   */
  private suspend fun reconcileWithFleet() {
    val fleet = try {
      cuttlefishDeviceManager.fleet()
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      logger.warn("Failed to get the Cuttlefish fleet", e)
      return
    }

    if (fleet.isError()) {
      logger.info("Failed to get the Cuttlefish fleet, keeping the cached devices: " + fleet.error())
      return
    }
    // Pairs of (group, instance) for every instance in every fleet group.
    val fleetInstances = fleet.ok().groups.flatMap { group ->
      group.instances.map { instance -> group.groupName to instance.instanceName }
    }
    val fleetKeys = fleetInstances.map { (groupName, instanceName) ->
      deviceKey(groupName, instanceName)
    }.toSet()
    val removedHandles = ArrayList<CuttlefishDeviceHandle>()
    synchronized(deviceHandles) {
      // Goes through the cache entries, not the map, so a mapped handle with no cache entry is
      // never removed here.
      for (cachedDevice in deviceCache.getAll()) {
        val groupName = cachedDevice.groupName
        val instanceName = cachedDevice.instanceName
        val key = deviceKey(groupName, instanceName)
        if (key in fleetKeys) {
          continue
        }
        val handle = deviceHandles[key]
        // Devices that are connected or transitioning are kept.
        if (handle != null && (handle.state !is DeviceState.Disconnected || handle.state.isTransitioning)) {
          continue
        }

        logger.debug("Removing Cuttlefish device $key, which no longer exists")
        if (handle != null) {
          removedHandles += handle
        }
        // Map and cache entries go together; the handle's scope is cancelled only after the lock
        // is released (see the end of this method).
        deviceHandles.remove(key)
        deviceCache.remove(groupName, instanceName)
      }

      // A handle is added for every fleet instance that is neither mapped nor deleted, using
      // cached properties when there are any.
      for ((groupName, instanceName) in fleetInstances) {
        val key = deviceKey(groupName, instanceName)
        if (key !in deviceHandles && key !in deletedDeviceKeys) {
          deviceHandles[key] =
            createHandle(groupName, instanceName, deviceCache[groupName, instanceName])
        }
      }
      publishDevices()
    }
    // Cancelling each removed handle's scope stops its state flows and any connection watchers it
    // still runs.
    removedHandles.forEach { it.scope.cancel() }
  }

  /**
   * A single Cuttlefish instance. Its state changes only inside update, which is fed by
   * messageChannel.
   */
  class CuttlefishDeviceHandle(
    val project: Project,
    coroutineScope: CoroutineScope,
    val groupName: String,
    val instanceName: String,
    val cuttlefishDeviceManager: CuttlefishDeviceManager,
    private val onDelete: () -> Unit,
    private val cachedDevice: CachedCuttlefishDevice? = null,
    private val onBooted: (DeviceProperties) -> Unit = {}
  ) : DeletableDeviceHandle {
    private val logger = Logger.getInstance(CuttlefishDeviceHandle::class.java)
    // Identifier is "Cuttlefish" + group + instance, e.g. group "g", instance "1" gives
    // "Cuttlefishg1". Both allInstancesHaveDevice and createDeviceOnEdt look handles up by this
    // value.
    override val id = DeviceId("Cuttlefish", false, "Cuttlefish${groupName}$instanceName")
    override val scope = coroutineScope.createChildScope(true)
    // Rendezvous: each send suspends until the loop that applies messages receives it, so messages
    // are handled strictly one at a time.
    private val messageChannel =
      Channel<CuttlefishDeviceHandleMessage>(Channel.RENDEZVOUS)
    // Devices connected and not yet reported as DISCONNECTED; awaitRelease watches this list.
    private val connectionsFlow = MutableStateFlow(emptyList<ConnectedDevice>())

    // The only collector of messageChannel. A null result from update emits nothing. It starts
    // eagerly so messages are taken from construction on, and it starts out Disconnected with the
    // default properties.
    private val internalStateFlow =
      flow {
        for (message in messageChannel) {
          update(message)?.let { emit(it) }
        }
      }.stateIn(
        scope,
        SharingStarted.Eagerly,
        InternalState(DeviceState.Disconnected(deviceProperties()))
      )

    override val stateFlow: StateFlow<DeviceState> =
      internalStateFlow
        .map { it.state }
        .stateIn(
          scope,
          SharingStarted.Eagerly,
          DeviceState.Disconnected(deviceProperties())
        )
    // Both actions build their presentation from stateFlow and scope, so these declarations must
    // stay below them; otherwise they would read uninitialised properties during construction.
    override val activationAction = createActivationAction(this)
    override val deactivationAction = createDeactivationAction(this)

    // Returns once update has published a Connected state that holds this very device (see
    // processed in update).
    suspend fun updateConnectedDevice(device: ConnectedDevice) {
      val update = ConnectedDeviceUpdate(device)
      messageChannel.send(update)
      update.processed.await()
    }

    // Returns as soon as the device is no longer in connectionsFlow, and returns at once if it was
    // never there.
    override suspend fun awaitRelease(device: ConnectedDevice) {
      connectionsFlow.takeWhile { isConnectionPending(device, it) }.collect()
    }

    // takeWhile follows onEach, so the DISCONNECTED state is still sent to the channel before
    // collection ends.
    private suspend fun watchConnection(device: ConnectedDevice) {
      device.deviceInfoFlow
        .map { it.deviceState }
        .distinctUntilChanged()
        .onEach { messageChannel.send(ConnectedDeviceStateUpdate(device, it)) }
        .takeWhile { isWatchedState(it) }
        .collect()
    }

    // Retries without limit, waiting between attempts. attempt counts from 0: the first failure
    // logs a warning and later ones are logged at debug level as attempt n+1. Each emitted message
    // is forwarded to the channel.
    private suspend fun trackBootStatus(device: ConnectedDevice, session: Int) {
      flow {
        bootStatusUpdates(device, session, this@CuttlefishDeviceHandle)
      }.retryWhen { e, attempt ->
        if (attempt == 0L) {
          logger.warn("Failed to read boot status of ${device.serialNumber}, retrying", e)
        } else {
          logger.debug(
            "Failed to read boot status of ${device.serialNumber} (attempt ${attempt + 1}), retrying",
            e
          )
        }
        delay(BOOT_STATUS_RETRY_DELAY)
        true
      }.collect { messageChannel.send(it) }
    }

    /**
     * Reads the properties of the given [ConnectedDevice], marking it as a non-virtual phone.
     */
    private suspend fun readDeviceProperties(device: ConnectedDevice): DeviceProperties {
      // Properties read from the device replace the defaults; isVirtual and icon are set after the
      // common properties are read, so these fixed values are the ones kept.
      val propertyMap = device.deviceProperties().all().asMap()
      return DeviceProperties.Builder().apply {
        readCommonProperties(propertyMap)
        readDeviceType(device, propertyMap)
        populateDeviceInfoProto("LocalEmulator", device.serialNumber, HashMap(), randomConnectionId())
        isVirtual = false
        icon = StudioIcons.Avd.DEVICE_PHONE
      }.build()
    }

    // Defaults used for the initial Disconnected states; cached values are applied after the
    // defaults, so they override model, manufacturer and the rest.
    private fun deviceProperties(): DeviceProperties {
      return DeviceProperties.build {
        icon = StudioIcons.Avd.DEVICE_PHONE
        model = "Cuttlefish"
        manufacturer = "Google"
        isVirtual = false
        emulatorType = EmulatorType.CUTTLEFISH
        isRemote = true
        cachedDevice?.applyTo(this)
        populateDeviceInfoProto("LocalEmulator", null, emptyMap(), "")
      }
    }

    // Enabled only while the device is disconnected and not in a transition.
    private fun createActivationAction(handle: CuttlefishDeviceHandle): ActivationAction = object : ActivationAction {

      override val presentation: StateFlow<DeviceAction.Presentation> =
        CuttlefishDefaultDeviceActionPresentation.activationAction.enabledIf {
          it is DeviceState.Disconnected && !it.isTransitioning
        }

      override suspend fun activate() {
        logger.debug("Device activation called")
        // Runs later in the handle scope from update. On an error result it logs, notifies and
        // throws, which completes the request exceptionally so the await below rethrows.
        val action: suspend () -> Unit = {
          val result = cuttlefishDeviceManager.start(groupName, instanceName)
          if (result is OperationResult.Error) {
            val errorMsg = result.value
            CuttlefishLogService.getInstance(project)
              .logError("Failed to start Cuttlefish device $groupName/$instanceName: $errorMsg")
            showCuttlefishErrorNotification(
              project,
              "Failed to start Cuttlefish device",
              "Operation resulted in error"
            )
            throw DeviceActionCanceledException("Failed to start Cuttlefish device: $errorMsg")
          }
        }
        // Queue the transition, wait until it has been processed, then for the device to connect.
        val request = TransitionRequest(TransitionType.ACTIVATION, action)
        messageChannel.send(request)
        request.completion.await()
        // Connected only comes from a later claim of this device; if the action failed, the await
        // above has already thrown and this wait is skipped.
        stateFlow.first { it is DeviceState.Connected }
      }
    }

    // Enabled only while the device is connected and not in a transition.
    private fun createDeactivationAction(handle: CuttlefishDeviceHandle): DeactivationAction = object : DeactivationAction {

      override val presentation: StateFlow<DeviceAction.Presentation> =
        CuttlefishDefaultDeviceActionPresentation.deactivationAction.enabledIf {
          it is DeviceState.Connected && !it.isTransitioning
        }

      override suspend fun deactivate() {
        // Same error path as activation: the thrown exception fails the request's completion,
        // which the await below rethrows.
        val action: suspend () -> Unit = {
          val result = cuttlefishDeviceManager.stop(groupName, instanceName)
          if (result is OperationResult.Error) {
            val errorMsg = result.value
            CuttlefishLogService.getInstance(project)
              .logError("Failed to stop Cuttlefish device $groupName/$instanceName: $errorMsg")
            showCuttlefishErrorNotification(
              project,
              "Failed to stop Cuttlefish device.",
              "Operation resulted in error"
            )
            throw DeviceActionCanceledException("Failed to stop cuttlefish device: $errorMsg")
          }
        }
        // Queue the transition, wait until it has been processed, then for the device to disconnect.
        val request = TransitionRequest(TransitionType.DEACTIVATION, action)
        messageChannel.send(request)
        request.completion.await()
        // Disconnected comes from the adb watcher reporting DISCONNECTED for the current
        // connection.
        stateFlow.first { it is DeviceState.Disconnected }
      }
    }

    /**
     * Folds one message into the state. A start or stop request is run in the handle's scope and
     * sent back once done, so a failed one clears the transition again.
     */
    private suspend fun update(message: CuttlefishDeviceHandleMessage): InternalState? {
      // Only the message loop calls update, so current is always the state left by the previous
      // message.
      val current = internalStateFlow.value
      val state = current.state
      return when (message) {
        is ConnectedDeviceUpdate -> {
          val device = message.connectedDevice
          // Each connection gets a new session number, e.g. 3 becomes 4; a late BootStatusUpdate
          // still tagged 3 is then dropped.
          val session = current.session + 1
          connectionsFlow.update { it + device }
          // Boot polling lasts only while the connection is watched; once adb reports the device
          // gone, polling is cancelled.
          scope.launch {
            val boot = launch { trackBootStatus(device, session) }
            watchConnection(device)
            boot.cancel()
          }
          // Completing processed is deferred to another coroutine because the new state is emitted
          // only after update returns; waiting here would block the loop.
          scope.launch {
            stateFlow.first { (it as? DeviceState.Connected)?.connectedDevice == device }
            message.processed.complete(Unit)
          }
          // Marked as booting until a BootStatusUpdate for this session supplies the device's real
          // properties.
          InternalState(DeviceState.Connected(state.properties, true, false, "Booting", device), device, session)
        }
        is ConnectedDeviceStateUpdate -> {
          // Only DISCONNECTED reaches the code below; other adb states are ignored.
          if (isWatchedState(message.deviceState)) return null
          // Always removes the device from connections, which releases awaitRelease, even for an
          // older connection.
          connectionsFlow.update { it - message.connectedDevice }
          // A disconnect from a replaced connection does not change the state of the current one.
          if (message.connectedDevice != current.connectedDevice) return null
          InternalState(DeviceState.Disconnected(state.properties), null, current.session)
        }
        is BootStatusUpdate -> {
          val device = current.connectedDevice
          // Dropped when it belongs to an older session, has no properties, or no device is
          // connected.
          if (message.session != current.session || message.properties == null || device == null) return null
          // Caches the read properties before the state switches to Online.
          onBooted(message.properties)
          current.copy(state = DeviceState.Connected(message.properties, false, true, "Online", device))
        }
        is TransitionRequest -> {
          // Each request is received twice: once new, then again after its action has finished.
          // Example for activation: first pass gives Disconnected, transitioning, "Starting". If
          // the action succeeds, the second pass returns null and the transition stays until a
          // connection message replaces the state. If it fails, the second pass clears the
          // transition and resets the status to "Offline".
          val failed = message.completion.isCompleted && message.completion.getCompletionExceptionOrNull() != null
          if (message.completion.isCompleted && !failed) return null
          if (!failed) {
            scope.launch {
              try {
                message.action()
                message.completion.complete(Unit)
              } catch (e: Exception) {
                message.completion.completeExceptionally(e)
              }
              // Sent back even after a failure, so the second pass can clear the transition flag.
              messageChannel.send(message)
            }
          }
          val status = if (message.type == TransitionType.ACTIVATION) "Starting" else "Stopping"
          current.copy(
            state =
              when (state) {
                is DeviceState.Connected -> state.copy(isTransitioning = !failed, status = if (failed) "Online" else status)
                is DeviceState.Disconnected -> state.copy(isTransitioning = !failed, status = if (failed) "Offline" else status)
              }
          )
        }
      }
    }

    /** A connection is pending while the device is still among the handle's connections. */
    private fun isConnectionPending(device: ConnectedDevice, connections: List<ConnectedDevice>) = device in connections

    /** The connection is watched until adb reports it gone. */
    private fun isWatchedState(state: com.android.adblib.DeviceState) = state != com.android.adblib.DeviceState.DISCONNECTED

    /** Polls the boot flag of the device and emits its properties once it has booted. */
    private suspend fun FlowCollector<CuttlefishDeviceHandleMessage>.bootStatusUpdates(
      device: ConnectedDevice,
      session: Int,
      handle: CuttlefishDeviceHandle,
    ) {
      // Any exception thrown while reading the properties ends this flow; retryWhen then starts
      // polling again from the beginning.
      while (device.deviceProperties().all().asMap()["sys.boot_completed"] != "1") {
        delay(BOOT_STATUS_RETRY_DELAY)
      }
      // Carries the session number captured when the connection was made.
      emit(BootStatusUpdate(session, handle.readDeviceProperties(device)))
    }

    override suspend fun delete(project: Project?) {
      logger.debug("Device delete called")
      // Deletion is requested for the whole group by its name. On an error result the method
      // throws before onDelete, so the handle stays listed.
      val deletionResult = cuttlefishDeviceManager.delete(groupName)
      if (deletionResult is OperationResult.Error) {
        val errorMsg = deletionResult.value
        CuttlefishLogService.getInstance(this.project).logError(
          "Failed to delete Cuttlefish device $groupName/$instanceName: $errorMsg"
        )
        showCuttlefishErrorNotification(
          this.project,
          "Failed to delete Cuttlefish device.",
          "Operation resulted in error"
        )
        throw DeviceActionCanceledException("Failed to delete cuttlefish device: $errorMsg")
      }
      onDelete()
      // Waits until the state is disconnected and not in a transition, then cancels the handle's
      // scope, which also stops its state flows.
      stateFlow.first { it.deleteCompletionPredicate() }
      scope.cancel()
    }

    override fun isDeleteEnabled(): Boolean = true

    /**
     * Returns a StateFlow<Presentation> based on the DeviceState, starting with this
     * presentation and enabled whenever the state matches [condition].
     */
    private fun DeviceAction.Presentation.enabledIf(
      condition: (DeviceState) -> Boolean
    ): StateFlow<DeviceAction.Presentation> =
      stateFlow
        .map { copy(enabled = condition(it)) }
        .stateIn(scope, SharingStarted.Eagerly, this)

    // Each of these overrides only returns the interface default.
    override val bootSnapshotAction: BootSnapshotAction?
      get() = super.bootSnapshotAction
    override val coldBootAction: ColdBootAction?
      get() = super.coldBootAction
    override val deleteAction: DeleteAction?
      get() = super.deleteAction
    override val duplicateAction: DuplicateAction?
      get() = super.duplicateAction
    override val editAction: EditAction?
      get() = super.editAction
    override val pairGlassesAction: PairGlassesAction?
      get() = super.pairGlassesAction
    override val repairDeviceAction: RepairDeviceAction?
      get() = super.repairDeviceAction
    override val reservationAction: ReservationAction?
      get() = super.reservationAction
    override val showAction: ShowAction?
      get() = super.showAction
    override val sourceTemplate: DeviceTemplate?
      get() = super.sourceTemplate
    override val state: DeviceState
      get() = super.state
    override val unpairGlassesAction: UnpairGlassesAction?
      get() = super.unpairGlassesAction
    override val wifiPairDeviceAction: PairDeviceAction?
      get() = super.wifiPairDeviceAction
    override val wipeDataAction: WipeDataAction?
      get() = super.wipeDataAction

    override fun <T : Extension> extension(extensionClass: Class<T>): T? {
      return super.extension(extensionClass)
    }
  }

  override val createDeviceTemplateAction: CreateDeviceTemplateAction?
    get() = super.createDeviceTemplateAction
  /**
   * The presentation never changes, so the action is always shown with the same label.
   */
  override val createDeviceAction = object : CreateDeviceAction {
    override val presentation: StateFlow<DeviceAction.Presentation> =
      MutableStateFlow(
        CuttlefishDefaultDeviceActionPresentation.fromContext().copy(label = "Create Cuttlefish Device")
      ).asStateFlow()

    // The dialog and warning below must run on the EDT.
    override suspend fun create(parent: Component) {
      withContext(Dispatchers.EDT) {
        createDeviceOnEdt()
      }
    }
  }

  private suspend fun createDeviceOnEdt() {

      // If the host orchestrator port is closed, a warning is shown and no dialog opens.
      if (!NetworkUtils.isPortOpen(CuttlefishHostOrchestrator.host, CuttlefishHostOrchestrator.port)) {
          Messages.showWarningDialog(
              project,
              "Make sure you have Cuttlefish installed and start the host orchestrator by executing the following command: \n /usr/lib/cuttlefish-common/bin/host_orchestrator",
              "Cuttlefish Host Orchestrator is not running."
          )
          return
      }

      // Set by the dialog callback; used only if it was set and showAndGet returned true.
      var cuttlefishDeviceConfig: CuttlefishDeviceConfig? = null

      val result =
          CreateCuttlefishDeviceDialog(project) { config ->
              cuttlefishDeviceConfig = config
              logger.debug("Cuttlefish config: $cuttlefishDeviceConfig")
          }.showAndGet()

      cuttlefishDeviceConfig?.let { config ->
          if (result) {
              // The create call runs off the EDT on the IO dispatcher.
              withContext(Dispatchers.IO) {
                  val cvdGroupResult = cuttlefishDeviceManager.create(config)
                  when (cvdGroupResult) {
                      is OperationResult.Ok -> {
                          val cvdGroup = cvdGroupResult.value

                          // Wait until every instance of the group shows up as a device with a state.
                          devices.first { handles ->
                              cvdGroup.instances.all { instance ->
                                  val identifier =
                                      "Cuttlefish${cvdGroup.groupName}${instance.instanceName}"
                                  val deviceHandle =
                                      handles.firstOrNull { it.id.identifier == identifier }
                                  // stateFlow is a StateFlow, so first returns its current value
                                  // at once; in effect, each instance only needs a published
                                  // handle with a matching identifier.
                                  val state = deviceHandle?.stateFlow?.first { it != null }

                                  if (state != null) {
                                      return@all true
                                  }

                                  false
                              }
                          }
                      }

                      is OperationResult.Error -> {
                          // The error goes to the log console, and the notification's action opens
                          // it.
                          logService.logError("Failed to create Cuttlefish AVDs: ${cvdGroupResult.error()}")
                          val notification =
                              Notification(
                                  "CuttlefishNotificationGroup",
                                  "Failed to create Cuttlefish instances.",
                                  "Operation resulted in error.",
                                  NotificationType.ERROR
                              )
                          notification.addAction(CuttlefishErrorAction(project))
                          Notifications.Bus.notify(notification, project)
                      }
                  }

              }
          }
      }
  }

  override val templates: StateFlow<List<DeviceTemplate>>
    get() = super.templates

  override fun <T : Extension> extension(extensionClass: Class<T>): T? {
    return super.extension(extensionClass)
  }
}

/**
 * Behaves the same as the "View log" action built in showCuttlefishErrorNotification.
 */
private class CuttlefishErrorAction(private val project: Project) :
    NotificationAction("View log") {

    override fun actionPerformed(e: AnActionEvent, notification: Notification) {
        val toolWindow =
            ToolWindowManager.getInstance(project).getToolWindow("Cuttlefish") ?: return
        val content = toolWindow.contentManager.findContent("Log") ?: return
        toolWindow.contentManager.setSelectedContent(content)
        toolWindow.activate(null, true)
    }
}

/** Deletion is complete once the device has settled as disconnected. */
internal fun DeviceState.deleteCompletionPredicate() = this is DeviceState.Disconnected && !isTransitioning

/** Sets the device type from the build characteristics; anything not a watch, TV or car is a handheld. */
internal fun DeviceProperties.Builder.readDeviceType(device: ConnectedDevice, properties: Map<String, String>) {
  // e.g. "tv,nosdcard" gives TV; a missing property splits to [""] and gives HANDHELD. watch is
  // checked before tv, and tv before automotive.
  val characteristics = properties["ro.build.characteristics"].orEmpty().split(",")
  deviceType =
    when {
      "watch" in characteristics -> DeviceType.WEAR
      "tv" in characteristics -> DeviceType.TV
      "automotive" in characteristics -> DeviceType.AUTOMOTIVE
      else -> DeviceType.HANDHELD
    }
}
