package com.android.tools.idea.streaming.emulator.dialogs

import com.android.adblib.AdbDeviceServices
import com.android.adblib.AdbSession
import com.android.adblib.DeviceSelector
import com.android.adblib.ShellCommandOutputElement
import com.android.adblib.shellAsLines
import com.android.emulation.control.incubating.CarEvent
import com.android.emulation.control.incubating.EmulatorMessage
import com.android.emulation.control.incubating.MsgType
import com.android.emulation.control.incubating.Status
import com.android.emulation.control.incubating.VehicleAreaConfig
import com.android.emulation.control.incubating.VehiclePropConfig
import com.android.emulation.control.incubating.VehiclePropStatus
import com.android.emulation.control.incubating.VehiclePropValue
import com.android.tools.idea.adblib.AdbLibApplicationService
import com.android.tools.idea.adblib.AdbLibService
import com.android.tools.idea.protobuf.ByteString
import com.android.tools.idea.streaming.StreamingBundle
import com.android.tools.idea.streaming.emulator.EmulatorController
import com.android.utils.throwIfCancellation
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBTabbedPane
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBUI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.VisibleForTesting

/**
 * Provides interactive control over car data sent to an Android Automotive emulator.
 * Hosts the Sensor Data tab and the VHAL Properties tab in a tabbed pane.
 */
class CarDataDialog(emulator: EmulatorController) :
  AbstractExtendedControlsDialog(emulator, StreamingBundle.message("car.data.dialog.title", emulator.emulatorId.avdName)) {

  // A child job of the dialog's coroutine scope job, cancelled when the dialog is disposed.
  private val dialogJob = SupervisorJob(coroutineScope.coroutineContext[Job])
  /**
   * The scope inherits the context of coroutineScope but replaces its Job with dialogJob. Because
   * dialogJob is a SupervisorJob, one failing child such as a refresh does not cancel the sender
   * loop or the event stream.
   */
  private val dialogScope = CoroutineScope(coroutineScope.coroutineContext + dialogJob)

  /**
   * The currently active collection of VHAL properties.
   * Updated asynchronously when the property dictionary is loaded.
   */
  var dictionary: VhalPropertyDictionary = VhalPropertyDictionary.DEFAULT
    private set

  /**
   * The tabs are created before init runs, so they exist by the time the dictionary load and the
   * sender start.
   */
  private val sensorDataTab = CarSensorDataTab(this)
  internal val vhalPropertiesTab = VhalPropertiesTab(this)

  private val userModifiedKeys = HashSet<VhalPropertiesTab.VhalPropertyKey>()
  private val streamUpdatedKeys = HashSet<VhalPropertiesTab.VhalPropertyKey>()

  /** Keys that VHAL confirmed it understands (property exists and value is supported). */
  private val vhalConfirmedKeys = HashSet<VhalPropertiesTab.VhalPropertyKey>()

  /**
   * Tracks the most recent actual user value pending transmission to the emulator, keyed by VHAL property key.
   */
  private val pendingUpdates = LinkedHashMap<VhalPropertiesTab.VhalPropertyKey, PendingUpdate>()

  /**
   * Tracks the most recently sent values for properties that were recently updated.
   * The size of this queue is limited to [MAX_SENT_UPDATES_QUEUE_SIZE] to prevent it from
   * growing indefinitely and keep the memory overhead low.
   */
  private val sentUpdatesQueue = ArrayDeque<PendingUpdate>()

  /** Key currently being transmitted by the sender loop, or null when the sender is idle. */
  private var inFlightUpdateKey: VhalPropertiesTab.VhalPropertyKey? = null

  private val sendSignal = Channel<Unit>(Channel.CONFLATED)

  private var refreshJob: Job? = null
  private var receiveEventsJob: Job? = null

  /** True once the gRPC event stream has delivered at least one protobuf message. ADB is used only as a fallback when this is false. */
  @Volatile
  private var grpcEventsReceived = false

  /**
   * [DeviceSelector] for the emulator's own device, used for ADB VHAL queries.
   */
  private val deviceSelector = DeviceSelector.fromSerialNumber(emulator.emulatorId.serialNumber)

  /**
   * The [AdbDeviceServices] for the current project's [AdbSession], or the application session if the project is not available.
   */
  private val adbDeviceServices: AdbDeviceServices
    get() {
      // Resolved on every access, so the project session is used whenever project is non-null at
      // call time.
      val session = project?.let { project -> AdbLibService.getSession(project) }
        ?: AdbLibApplicationService.getInstance().session
      return session.deviceServices
    }

  /**
   * Declared before init, so the load is already started when the coroutine in init awaits it. It
   * runs on the IO dispatcher from construction, not from panel creation.
   */
  private val dictionaryDeferred = dialogScope.async(Dispatchers.IO) {
    loadVhalDictionary(emulator)
  }

  init {
    onDispose {
      // Close the sendSignal to guarantee no new signals can be triggered
      sendSignal.close()
      // Cancelling dialogJob stops the sender, refresh, event collection and dictionary load.
      // Because the channel is closed first, later trySend calls fail without suspending.
      dialogJob.cancel()
    }

    // Launch a single, long-running sender coroutine. It processes all pending VHAL property updates sequentially,
    // sending them to the emulator one at a time.
    dialogScope.launch {
      // The conflated channel holds at most one wake-up, so many trySend calls made while the
      // sender is busy collapse into one. The inner loop then drains every pending entry.
      // receiveCatching fails once the channel is closed on dispose, which ends the loop.
      while (sendSignal.receiveCatching().isSuccess) {
        while (true) {
          // Removing the entry and setting inFlightUpdateKey under the same lock means
          // hasPendingOrInFlightUpdate and isStaleStreamUpdate never see a moment when the key is
          // neither queued nor in flight.
          val nextUpdate = synchronized(pendingUpdates) {
            val iterator = pendingUpdates.iterator()
            if (!iterator.hasNext()) {
              inFlightUpdateKey = null
              null
            }
            else {
              val entry = iterator.next()
              iterator.remove()
              inFlightUpdateKey = entry.key
              if (grpcEventsReceived) {
                // Sent values are recorded only after the gRPC stream has delivered something,
                // because SET_PROPERTY_RESP messages are paired with this queue first in, first
                // out. When the queue is full, the oldest entry is dropped, so it never holds more
                // than MAX_SENT_UPDATES_QUEUE_SIZE.
                if (sentUpdatesQueue.size >= MAX_SENT_UPDATES_QUEUE_SIZE) {
                  sentUpdatesQueue.removeFirst()
                }
                sentUpdatesQueue.addLast(entry.value)
              }
              entry.value
            }
          } ?: break

          try {
            try {
              val emulatorMessage = EmulatorMessage.newBuilder()
                .setMsgType(MsgType.SET_PROPERTY_CMD)
                .setStatus(Status.RESULT_OK)
                .addValue(nextUpdate.propValue)
                .build()
              sendEmulatorMessage(emulatorMessage)
            } catch (t: Throwable) {
              throwIfCancellation(t)

              // The in-flight key is cleared before handleSetPropertyFailure runs, so that method
              // sees the property as idle and rolls it back. Removing the entry keeps it from
              // being paired with a later SET_PROPERTY_RESP.
              synchronized(pendingUpdates) {
                inFlightUpdateKey = null
                sentUpdatesQueue.remove(nextUpdate)
              }
              withContext(uiContext) {
                handleSetPropertyFailure(nextUpdate, t.message)
              }
            }
          }
          finally {
            synchronized(pendingUpdates) {
              inFlightUpdateKey = null
            }
          }
        }
      }
    }

    // Wait for dictionary load on a background thread, then update UI on the uiContext dispatcher.
    dialogScope.launch {
      // If loading throws, await rethrows here and the dictionary and tabs keep
      // VhalPropertyDictionary.DEFAULT.
      val loadedDictionary = dictionaryDeferred.await()
      withContext(uiContext) {
        dictionary = loadedDictionary
        vhalPropertiesTab.onDictionaryUpdated()
      }
    }
  }

  override fun createPanel(): DialogPanel {

    val tabbedPane = JBTabbedPane()
    tabbedPane.name = "carDataTabbedPane"
    tabbedPane.tabComponentInsets = JBUI.emptyInsets()

    tabbedPane.addTab(
      StreamingBundle.message("car.data.dialog.tab.sensor.data"),
      sensorDataTab.createPanel()
    )
    tabbedPane.addTab(
      StreamingBundle.message("car.data.dialog.tab.vhal.properties"),
      vhalPropertiesTab.createPanel()
    )

    startReceivingCarEvents()

    return panel {
      row {
        cell(tabbedPane).align(Align.FILL)
      }.resizableRow()
    }
  }

  /**
   * Starts receiving emulator events associated with the car data domain.
   */
  private fun startReceivingCarEvents() {
    // Cancelling any earlier collection keeps at most one subscription running if createPanel runs
    // again.
    receiveEventsJob?.cancel()
    receiveEventsJob = dialogScope.launch {
      try {
        emulator.receiveCarEvents {
          refreshVhalProperties(isInitialLoad = true)
        }.collect { carEvent ->
          val emulatorMessage = EmulatorMessage.parseFrom(carEvent.data)
          // The flag is set before switching to the UI context, so the sender loop and the ADB
          // fallback see it as soon as a message has parsed.
          grpcEventsReceived = true
          withContext(uiContext) {
            processEmulatorMessage(emulatorMessage)
          }
        }
      }
      catch (e: Throwable) {
        throwIfCancellation(e)
      }
    }
  }

  /**
   * Displays an error message to the user.
   */
  fun showErrorMessage(@Nls message: String) {
    showError(message)
  }

  /**
   * Clears the error message from the dialog.
   */
  fun clearErrorMessage() {
    clearError()
  }

  /**
   * Sends a boolean VHAL property update to the emulator.
   *
   * @param propId the numeric VHAL property identifier
   * @param value the updated boolean value
   * @param areaId the VHAL area id
   */
  fun sendBooleanProperty(propId: Int, value: Boolean, areaId: Int = 0) {
    val propValue = VehiclePropValue.newBuilder()
      .setProp(propId)
      .setAreaId(areaId)
      .setStatus(VehiclePropStatus.AVAILABLE)
      .addInt32Values(if (value) 1 else 0)
      .build()

    sendPropertyValue(propValue, fromSensorTab = true)
  }

  /**
   * Sends an integer VHAL property update to the emulator.
   *
   * @param propId the numeric VHAL property identifier
   * @param value the updated integer value
   * @param areaId the VHAL area id
   */
  fun sendInt32Property(propId: Int, value: Int, areaId: Int = 0) {
    val propValue = VehiclePropValue.newBuilder()
      .setProp(propId)
      .setAreaId(areaId)
      .setStatus(VehiclePropStatus.AVAILABLE)
      .addInt32Values(value)
      .build()

    sendPropertyValue(propValue, fromSensorTab = true)
  }

  /**
   * Sends a floating-point VHAL property update to the emulator.
   *
   * @param propId the numeric VHAL property identifier
   * @param value the updated float value
   * @param areaId the VHAL area id
   * @param isOptionalCompanion true when [value] is an optional companion write rather than a direct user edit.
   *   Failures of such writes are reported by the Sensor Data tab instead of the dialog.
   */
  fun sendFloatProperty(propId: Int, value: Float, areaId: Int = 0, isOptionalCompanion: Boolean = false) {
    val propValue = VehiclePropValue.newBuilder()
      .setProp(propId)
      .setAreaId(areaId)
      .setStatus(VehiclePropStatus.AVAILABLE)
      .addFloatValues(value)
      .build()

    // The positional true is fromSensorTab.
    sendPropertyValue(propValue, true, isOptionalCompanion)
  }

  /**
   * Records a pending [propValue] for transmission and wakes the sender loop.
   * All user-initiated property edits are routed through here so that the ordered update queue only
   * needs to be processed from one place.
   *
   * @param propValue the VHAL property value to transmit
   * @param fromSensorTab true when the edit comes from [CarSensorDataTab], which then is not updated again;
   *   false when the Sensor Data tab should also apply the value
   * @param isOptionalCompanion true when the value is an optional companion write rather than a direct user edit
   */
  fun sendPropertyValue(propValue: VehiclePropValue, fromSensorTab: Boolean = false, isOptionalCompanion: Boolean = false) {
    // The key pairs prop with areaId, so the same property in different areas is queued and
    // tracked separately.
    val key = VhalPropertiesTab.VhalPropertyKey(propValue.prop, propValue.areaId)
    // Editing a property should mark the state as dirty and clear any existing error messages.
    setStateModified(true)
    userModifiedKeys.add(key)
    clearErrorMessage()

    // Edits from the Sensor Data tab already show there, while edits from elsewhere are mirrored
    // into it. Both tabs change before the send, so the UI shows the new value until a failure
    // rolls it back.
    if (!fromSensorTab) {
      sensorDataTab.applyPropertyValue(propValue)
    }
    vhalPropertiesTab.applyPropertyValue(propValue)

    synchronized(pendingUpdates) {
      // Replacing an existing entry keeps its original position in the LinkedHashMap, so rapid
      // edits of one property collapse into a single send of the latest value.
      pendingUpdates[key] = PendingUpdate(propValue, isOptionalCompanion)
    }
    // trySend never suspends; after dispose the channel is closed, so it fails and nothing is
    // sent.
    sendSignal.trySend(Unit)
  }

  /**
   * Initiates an asynchronous refresh of the VHAL property configurations and values from the emulator.
   * Requests for "all configurations" and "all property values" are sent back to back,
   * and their protobuf responses are received and applied via the car event stream.
   *
   * @param isInitialLoad true on the startup-triggered refresh, whose goal is to seed the UI with the device's
   *                      current values. Edits made just before such a refresh are themselves in-flight at that
   *                      moment and must not be discarded, so the edit-tracking sets are left untouched. A subsequent
   *                      user-triggered refresh instead means the user is back in agreement with on-device state and
   *                      resets the tracking so fresh stream events can update the UI again.
   */
  fun refreshVhalProperties(isInitialLoad: Boolean = false) {
    // Cancel any currently running refresh job
    refreshJob?.cancel()

    if (!isInitialLoad) {
      userModifiedKeys.clear()
      streamUpdatedKeys.clear()
    }

    refreshJob = dialogScope.launch {
      // Request gRPC configurations and values back to back.
      // Responses will be handled reactively by receiveCarEvents.
      try {
        sendEmulatorMessage(EmulatorMessage.newBuilder()
                              .setMsgType(MsgType.GET_CONFIG_ALL_CMD)
                              .setStatus(Status.RESULT_OK)
                              .build())
        sendEmulatorMessage(EmulatorMessage.newBuilder()
                              .setMsgType(MsgType.GET_PROPERTY_ALL_CMD)
                              .setStatus(Status.RESULT_OK)
                              .build())
      }
      catch (t: Throwable) {
        throwIfCancellation(t)
        // Ignore if sending failed, fall back to ADB below.
      }

      // Use ADB to fetch property values and configurations only as a last resort, when the gRPC event stream did not respond at all.
      if (!grpcEventsReceived) {
        // grpcEventsReceived is read right after the requests are sent, possibly before their
        // responses arrive, so the ADB query can start anyway. fetchVhalPropertiesViaAdb checks
        // the flag again both before and after switching to the UI context.
        fetchVhalPropertiesViaAdb()
      }
    }
  }

  /**
   * Parses an incoming [EmulatorMessage] from the car emulator and routes its contents to the relevant UI components.
   * Depending on the message type, this updates the UI with fetched property configurations, values,
   * or handles property setting failures (including rolling back changes on failure).
   */
  internal fun processEmulatorMessage(emulatorMsg: EmulatorMessage) {
    when (emulatorMsg.msgType) {
      MsgType.GET_CONFIG_ALL_RESP,
      MsgType.GET_CONFIG_RESP -> {
        // An empty config response leaves the current configs in place.
        if (emulatorMsg.configCount > 0) {
          vhalPropertiesTab.setPropertyConfigs(emulatorMsg.configList)
        }
      }

      MsgType.GET_PROPERTY_ALL_RESP -> {
        applyFetchedProperties(emulatorMsg.valueList)
      }

      MsgType.GET_PROPERTY_RESP,
      MsgType.SET_PROPERTY_ASYNC -> {
        val validUpdates = mutableListOf<VehiclePropValue>()
        val inaccessibleKeys = mutableListOf<VhalPropertiesTab.VhalPropertyKey>()
        for (propValue in emulatorMsg.valueList) {
          val key = VhalPropertiesTab.VhalPropertyKey(propValue.prop, propValue.areaId)
          // A value that is not supported means VHAL rejected the property.
          if (!VhalPropertiesTab.isSupportedPropertyValue(propValue)) {
            // Only remove the row when the user has no pending, in-flight or earlier edit of that property.
            // The failure of such an edit is surfaced when the corresponding SET_PROPERTY_RESP arrives.
            if (!hasPendingOrInFlightUpdate(key) && !userModifiedKeys.contains(key)) {
              vhalConfirmedKeys.remove(key)
              inaccessibleKeys.add(key)
            }
            continue
          }

          vhalConfirmedKeys.add(key)

          // The speed display property is available and the user has edited the vehicle speed: notify the Sensor Data tab.
          if (propValue.prop == 291504648 && propValue.status == VehiclePropStatus.AVAILABLE) {
            val speedKey = VhalPropertiesTab.VhalPropertyKey(291504647, 0)
            if (userModifiedKeys.contains(speedKey)) {
              sensorDataTab.onSpeedDisplaySupported()
            }
          }

          // Keys recorded in streamUpdatedKeys are skipped by applyFetchedProperties, so a later
          // full fetch does not overwrite a value the stream already applied.
          if (!isStaleStreamUpdate(key, propValue)) {
            streamUpdatedKeys.add(key)
            sensorDataTab.applyPropertyValue(propValue)
            validUpdates.add(propValue)
          }
        }
        vhalPropertiesTab.applyPropertyValues(validUpdates, inaccessibleKeys)
      }

      MsgType.SET_PROPERTY_RESP -> {
        val sentUpdate = synchronized(pendingUpdates) {
          // Responses are taken to arrive in send order, one per SET_PROPERTY_CMD, so the head of
          // sentUpdatesQueue is the update this response answers. With an empty queue, sentUpdate
          // is null and an error status is not surfaced.
          sentUpdatesQueue.removeFirstOrNull()
        }

        if (emulatorMsg.hasStatus() && emulatorMsg.status != Status.RESULT_OK && sentUpdate != null) {
          val errorMsg = emulatorMsg.status.name
          handleSetPropertyFailure(sentUpdate, errorMsg)
        }
      }

      else -> {}
    }
  }

  /**
   * Applies a batch of initial property values fetched during a refresh ([MsgType.GET_PROPERTY_ALL_RESP] or the ADB fallback)
   * and reconciles the result with the local edit-tracking state before pushing the values to both tabs.
   * Values of properties the user has edited (sent or streamed) or that have a pending update are skipped here and
   * populated by their own confirmation paths ([processEmulatorMessage] or [requestPropertyValue]).
   */
  private fun applyFetchedProperties(values: List<VehiclePropValue>) {
    // Rebuild the set of confirmed keys from the fetched values.
    vhalConfirmedKeys.clear()
    // Confirmed keys are rebuilt from scratch, so a property absent from the full fetch is no
    // longer confirmed. A later failure of an edit to it then removes its row instead of
    // requesting its value.
    for (propValue in values) {
      if (VhalPropertiesTab.isSupportedPropertyValue(propValue)) {
        vhalConfirmedKeys.add(VhalPropertiesTab.VhalPropertyKey(propValue.prop, propValue.areaId))
      }
      // The speed display property is available and the user has edited the vehicle speed: notify the Sensor Data tab.
      if (propValue.prop == 291504648 && propValue.status == VehiclePropStatus.AVAILABLE) {
        val speedKey = VhalPropertiesTab.VhalPropertyKey(291504647, 0)
        if (userModifiedKeys.contains(speedKey)) {
          sensorDataTab.onSpeedDisplaySupported()
        }
      }
    }

    // VHAL did not confirm the speed display property: notify the Sensor Data tab and drop the user's edit of it.
    val speedDisplayKey = VhalPropertiesTab.VhalPropertyKey(291504648, 0)
    // An empty batch says nothing about which properties VHAL supports, so the speed display
    // failure is reported only for a non-empty result.
    if (values.isNotEmpty() && !vhalConfirmedKeys.contains(speedDisplayKey)) {
      sensorDataTab.onSpeedDisplayWriteFailed()
      userModifiedKeys.remove(speedDisplayKey)
    }

    // Only apply properties which haven't been changed by the user, streamed asynchronously or queued for sending.
    val validUpdates = values.filterNot { propValue ->
      val key = VhalPropertiesTab.VhalPropertyKey(propValue.prop, propValue.areaId)
      userModifiedKeys.contains(key) || streamUpdatedKeys.contains(key) || hasPendingOrInFlightUpdate(key)
    }
    vhalPropertiesTab.setProperties(validUpdates) { key -> userModifiedKeys.contains(key) || streamUpdatedKeys.contains(key) || hasPendingOrInFlightUpdate(key) }
    for (propValue in validUpdates) {
      sensorDataTab.applyPropertyValue(propValue)
    }
  }

  /**
   * Fetches VHAL property configurations and values from the emulator device via `adb shell`.
   * This serves as a fallback when the emulator's gRPC event stream did not deliver any protobufs.
   *
   * The text dumps are parsed into [VehiclePropConfig] and [VehiclePropValue] objects
   * so that they can be rendered by the standard UI components ([VhalPropertiesTab] and [CarSensorDataTab]).
   */
  private suspend fun fetchVhalPropertiesViaAdb() {
    val lines = mutableListOf<String>()
    try {
      adbDeviceServices.shellAsLines(deviceSelector, DUMP_VHAL_COMMAND)
        .collect { if (it is ShellCommandOutputElement.StdoutLine) lines.add(it.contents) }
    }
    catch (e: Throwable) {
      throwIfCancellation(e)
      thisLogger().warn("Failed to query VHAL properties via ADB", e)
      return
    }

    // Checked again after the shell command finishes, since gRPC data may have arrived during the
    // collection. Empty output leaves the UI unchanged.
    if (grpcEventsReceived || lines.isEmpty()) {
      return
    }

    val (configs, values) = parseAdbVhalDump(lines)
    if (configs.isEmpty() && values.isEmpty()) {
      return
    }

    withContext(uiContext) {
      // Recheck in case the gRPC event stream delivered data while the ADB output was being collected.
      if (grpcEventsReceived) {
        return@withContext
      }
      if (configs.isNotEmpty()) {
        vhalPropertiesTab.setPropertyConfigs(configs)
      }
      if (values.isNotEmpty()) {
        applyFetchedProperties(values)
      }
    }
  }

  /**
   * Handles a failed property update by surfacing the error to the user first, then releasing the
   * optimistic UI pin so the failed value reverts to the last known good value (or disappears
   * entirely if VHAL never accepted the property).
   */
  internal fun handleSetPropertyFailure(failedUpdate: PendingUpdate, errorMessage: String?) {
    val key = VhalPropertiesTab.VhalPropertyKey(failedUpdate.propValue.prop, failedUpdate.propValue.areaId)
    // Surface the error: to the Sensor Data tab for a failed optional companion write, or as the dialog-level
    // error for any other failed write.
    if (failedUpdate.isOptionalCompanion) {
      sensorDataTab.onSpeedDisplayWriteFailed()
    } else if (errorMessage != null) {
      // A non-companion failure with a null message shows no error, but the rollback below still
      // runs.
      showErrorMessage(errorMessage)
    }
    // Unless another update of the property is queued or in flight, forget the user's edit and ask the emulator
    // for the current value of a property VHAL has confirmed.
    if (!hasPendingOrInFlightUpdate(key)) {
      userModifiedKeys.remove(key)
      if (key in vhalConfirmedKeys) {
        requestPropertyValue(key.propId, key.areaId)
      } else {
        // VHAL never confirmed the property, so remove its row.
        vhalPropertiesTab.removeProperty(key)
      }
    }
  }

  /**
   * Asks the emulator for the current value of a single property via a [MsgType.GET_PROPERTY_CMD] message.
   * The reply streams back as [MsgType.GET_PROPERTY_RESP] and is handled by [processEmulatorMessage].
   */
  private fun requestPropertyValue(propId: Int, areaId: Int) {
    dialogScope.launch {
      try {
        val request = EmulatorMessage.newBuilder()
          .setMsgType(MsgType.GET_PROPERTY_CMD)
          .addValue(VehiclePropValue.newBuilder().setProp(propId).setAreaId(areaId))
          .setStatus(Status.RESULT_OK)
          .build()
        sendEmulatorMessage(request)
      }
      catch (t: Throwable) {
        throwIfCancellation(t)
        // Nothing else to refresh if this also failed.
      }
    }
  }

  /**
   * Sends an [EmulatorMessage] to the car emulator wrapped in a [CarEvent].
   *
   * @param emulatorMessage The message to send.
   */
  internal suspend fun sendEmulatorMessage(emulatorMessage: EmulatorMessage) {
    val carEvent = CarEvent.newBuilder().setData(emulatorMessage.toByteString()).build()
    emulator.sendCarEvent(carEvent)
  }

  /**
   * Returns true if the given property has a change queued, currently being transmitted to the emulator,
   * or sent and still awaiting its response.
   *
   * @param propId The VHAL property key to check.
   */
  private fun hasPendingOrInFlightUpdate(propId: VhalPropertiesTab.VhalPropertyKey): Boolean {
    return synchronized(pendingUpdates) {
      pendingUpdates.containsKey(propId) || inFlightUpdateKey == propId || sentUpdatesQueue.any { it.propValue.prop == propId.propId && it.propValue.areaId == propId.areaId }
    }
  }

  /**
   * A single queue entry: the VHAL property value to transmit, plus whether it is an optional companion
   * write rather than a user-initiated edit to this property.
   */
  internal data class PendingUpdate(val propValue: VehiclePropValue, val isOptionalCompanion: Boolean)

  /**
   * Returns true if [incoming] is a property-change stream event that must NOT be applied to the UI.
   *
   * When the user writes a property several times in quick succession, the emulator may still push out
   * older values. This method drops these intermediate states in favor of the most recent user update.
   *
   * @param key The VHAL property identifier being updated.
   * @param incoming The proposed property update from the stream.
   *
   * @return Whether [incoming] should not be applied to the UI.
   */
  private fun isStaleStreamUpdate(key: VhalPropertiesTab.VhalPropertyKey, incoming: VehiclePropValue): Boolean {
    return synchronized(pendingUpdates) {
      // Drop confirmation events for the property currently being sent up - either still queued in
      // pendingUpdates or held by the sender loop as inFlightUpdateKey.
      if (key in pendingUpdates || key == inFlightUpdateKey) {
        return true
      }

      // Drop stale confirmation events that differ from the latest value sent for this property.
      val lastSentUpdate = sentUpdatesQueue.findLast { it.propValue.prop == key.propId && it.propValue.areaId == key.areaId }
      lastSentUpdate != null && !hasSamePropertyValue(lastSentUpdate.propValue, incoming)
    }
  }

  /**
   * Returns true if [a] and [b] describe the same property identity and value payload.
   * Used to distinguish a lagging confirmation event (matches what we last sent) from an
   * out-of-band update carrying a different value (which must be applied).
   */
  private fun hasSamePropertyValue(a: VehiclePropValue, b: VehiclePropValue): Boolean {
    // Timestamps are not compared, so an echo with a newer timestamp still matches the value it
    // confirms.
    return (a.prop == b.prop) &&
           (a.areaId == b.areaId) &&
           (a.status == b.status) &&
           (a.int32ValuesList == b.int32ValuesList) &&
           (a.int64ValuesList == b.int64ValuesList) &&
           (a.floatValuesList == b.floatValuesList) &&
           (a.stringValue == b.stringValue) &&
           (a.bytesValue == b.bytesValue)
  }

  companion object {
    /**
     * Caps sentUpdatesQueue; when full, the sender drops the oldest entry before adding a new one.
     */
    private const val MAX_SENT_UPDATES_QUEUE_SIZE = 64

    /** The `adb shell` command used to dump VHAL property configurations and values. */
    @VisibleForTesting
    const val DUMP_VHAL_COMMAND = "cmd car_service get-carpropertyconfig; cmd car_service get-property-value"

    private val PROP_ID_REGEX = Regex("Property(?:\\s+ID)?:\\s*(?:[A-Za-z0-9_]+\\()?(0x[0-9a-fA-F]+|-?\\d+)\\)?")
    private val ACCESS_REGEX = Regex("\\baccess:\\s*(?:[A-Za-z0-9_]+\\()?(0x[0-9a-fA-F]+|-?\\d+)\\)?")
    private val CHANGE_MODE_REGEX = Regex("\\bchangeMode:\\s*(?:[A-Za-z0-9_]+\\()?(0x[0-9a-fA-F]+|-?\\d+)\\)?")
    private val CONFIG_ARRAY_REGEX = Regex("\\bconfig(?:Array)?:\\s*\\[([^\\]]*)]")
    private val MIN_SAMPLE_RATE_REGEX = Regex("\\b(?:fs min|minSampleRateHz):\\s*([+-]?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?)")
    private val MAX_SAMPLE_RATE_REGEX = Regex("\\b(?:fs max|maxSampleRateHz):\\s*([+-]?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?)")
    private val AREA_CONFIG_ID_REGEX = Regex("^\\s*areaId:\\s*(?:[^,]*?\\()?(0x[0-9a-fA-F]+|-?\\d+)\\)?")
    private val F_MIN_REGEX = Regex("\\bf min:\\s*([+-]?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?)")
    private val F_MAX_REGEX = Regex("\\bf max:\\s*([+-]?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?)")
    private val I_MIN_REGEX = Regex("\\bi min:\\s*(-?\\d+)")
    private val I_MAX_REGEX = Regex("\\bi max:\\s*(-?\\d+)")
    private val I64_MIN_REGEX = Regex("\\bi64 min:\\s*(-?\\d+)")
    private val I64_MAX_REGEX = Regex("\\bi64 max:\\s*(-?\\d+)")

    private val VALUE_AREA_ID_REGEX = Regex("(?:Area ID|zone):\\s*(?:.*?)\\((0x[0-9a-fA-F]+|-?\\d+)\\)|(?:Area ID|zone):\\s*(0x[0-9a-fA-F]+|-?\\d+)")
    private val VALUE_STATUS_REGEX = Regex("(?:SystemStatus|Status|status):\\s*(?:[A-Za-z0-9_]+\\()?(0x[0-9a-fA-F]+|-?\\d+)\\)?")
    private val VALUE_TIMESTAMP_REGEX = Regex("(?:ElapsedRealtimeNanos|timestamp):\\s*(-?\\d+)")
    private val MODERN_VALUE_SUFFIX_REGEX = Regex("Value:\\s*(.*)}$")

    private val FLOAT_VALUES_REGEX = Regex("floatValues:\\s*\\[([^\\]]*)]")
    private val INT32_VALUES_REGEX = Regex("int32Values:\\s*\\[([^\\]]*)]")
    private val INT64_VALUES_REGEX = Regex("int64Values:\\s*\\[([^\\]]*)]")
    private val BYTES_VALUES_REGEX = Regex("bytes:\\s*\\[([^\\]]*)]")
    private val STRING_VALUE_REGEX = Regex("string:\\s*(.*)$")

    // Matches a bare scalar token for enum types (INT32 enums print as `Name(0x...)`) or a plain integer;
    // used to pull the numeric value out of modern dump element content.
    private val ENUM_OR_HEX_VALUE_REGEX = Regex("^(?:[A-Za-z0-9_]+\\()?(0x[0-9a-fA-F]+|-?\\d+)\\)?(?:\\s+[A-Za-z0-9_]+)?$")

    /**
     * Parses the text output of [DUMP_VHAL_COMMAND] into VHAL configurations and values.
     *
     * This accepts both the modern `HalPropValue{...}` value lines and the classic `Property:` key-value lines.
     */
    @VisibleForTesting
    fun parseAdbVhalDump(lines: Iterable<String>): Pair<List<VehiclePropConfig>, List<VehiclePropValue>> {
      val configs = mutableListOf<VehiclePropConfig>()
      val values = mutableListOf<VehiclePropValue>()

      var inValuesSection = false
      var currentConfig: VehiclePropConfig.Builder? = null

      fun flushConfig() {
        currentConfig?.let { configs.add(it.build()) }
        currentConfig = null
      }

      for (rawLine in lines) {
        val line = rawLine.trim()
        if (line.isEmpty()) continue

        // Section headers switch between the config part and the value part of the combined dump.
        // Each one flushes the config being built, so attributes never spill across sections.
        if (line.startsWith("**All properties")) {
          flushConfig()
          inValuesSection = false
          continue
        }

        if (line.startsWith("**All property values")) {
          flushConfig()
          inValuesSection = true
          continue
        }

        // A HalPropValue line is a value wherever it appears and switches to the values section. A
        // Property: line is a value only inside that section; elsewhere it starts a new config.
        val isModernValue = line.startsWith("HalPropValue{")
        val isClassicValue = inValuesSection && line.startsWith("Property:")

        if (isModernValue || isClassicValue) {
          flushConfig()
          inValuesSection = true
          parseAdbPropValue(line)?.let { values.add(it) }
        }
        else if (!inValuesSection) {
          if (line.startsWith("Property:")) {
            flushConfig()
            val propId = PROP_ID_REGEX.find(line)?.groupValues?.get(1)?.parseIntLiteral()
            if (propId != null) {
              val builder = VehiclePropConfig.newBuilder()
                .setProp(propId)
                .setValueType(propId and 0xff0000)
              builder.applyConfigAttributes(line)
              currentConfig = builder
            }
          }
          else if (line.startsWith("areaId:")) {
            // An areaId line before any Property: line has no config to attach to and is skipped.
            val config = currentConfig ?: continue
            val areaId = AREA_CONFIG_ID_REGEX.find(line)?.groupValues?.get(1)?.parseIntLiteral()
            if (areaId != null) {
              val areaBuilder = VehicleAreaConfig.newBuilder().setAreaId(areaId)
              F_MIN_REGEX.find(line)?.groupValues?.get(1)?.toFloatOrNull()?.let { areaBuilder.setMinFloatValue(it) }
              F_MAX_REGEX.find(line)?.groupValues?.get(1)?.toFloatOrNull()?.let { areaBuilder.setMaxFloatValue(it) }
              I_MIN_REGEX.find(line)?.groupValues?.get(1)?.toIntOrNull()?.let { areaBuilder.setMinInt32Value(it) }
              I_MAX_REGEX.find(line)?.groupValues?.get(1)?.toIntOrNull()?.let { areaBuilder.setMaxInt32Value(it) }
              I64_MIN_REGEX.find(line)?.groupValues?.get(1)?.toLongOrNull()?.let { areaBuilder.setMinInt64Value(it) }
              I64_MAX_REGEX.find(line)?.groupValues?.get(1)?.toLongOrNull()?.let { areaBuilder.setMaxInt64Value(it) }
              config.addAreaConfigs(areaBuilder.build())
            }
          }
          else {
            // Other lines inside a config block add attributes, so one config may span several
            // lines.
            currentConfig?.applyConfigAttributes(line)
          }
        }
      }

      flushConfig()
      return configs to values
    }

    private fun VehiclePropConfig.Builder.applyConfigAttributes(line: String) {
      ACCESS_REGEX.find(line)?.groupValues?.get(1)?.parseIntLiteral()?.let { setAccess(it) }
      CHANGE_MODE_REGEX.find(line)?.groupValues?.get(1)?.parseIntLiteral()?.let { setChangeMode(it) }
      MIN_SAMPLE_RATE_REGEX.find(line)?.groupValues?.get(1)?.toFloatOrNull()?.let { setMinSampleRate(it) }
      MAX_SAMPLE_RATE_REGEX.find(line)?.groupValues?.get(1)?.toFloatOrNull()?.let { setMaxSampleRate(it) }
      CONFIG_ARRAY_REGEX.find(line)?.groupValues?.get(1)?.let { arrayStr ->
        if (configArrayCount == 0 && arrayStr.isNotBlank()) {
          arrayStr.split(',').forEach { elem ->
            elem.trim().parseIntLiteral()?.let { addConfigArray(it) }
          }
        }
      }
    }

    /**
     * Parses a single VHAL property value line.
     *
     * Accepts both:
     * 1. Modern `HalPropValue{...}` lines.
     * 2. Classic `Property:` lines with structured key-value fields.
     */
    private fun parseAdbPropValue(line: String): VehiclePropValue? {
      val propId = PROP_ID_REGEX.find(line)?.groupValues?.get(1)?.parseIntLiteral() ?: return null

      val areaIdMatch = VALUE_AREA_ID_REGEX.find(line)
      // The first alternative of VALUE_AREA_ID_REGEX captures a number inside parentheses and the
      // second a bare number, so only one group is non-empty. A line without an area id gets area
      // 0.
      val areaId = areaIdMatch?.let { match ->
        val g1 = match.groupValues[1]
        (g1.ifEmpty { match.groupValues[2] })?.parseIntLiteral()
      } ?: 0

      val statusMatch = VALUE_STATUS_REGEX.find(line)
      val statusVal = statusMatch?.groupValues?.get(1)?.parseIntLiteral() ?: 0
      // A missing status parses as 0. A number with no matching enum constant becomes UNAVAILABLE,
      // since forNumber returns null.
      val status = VehiclePropStatus.forNumber(statusVal) ?: VehiclePropStatus.UNAVAILABLE

      val timestamp = VALUE_TIMESTAMP_REGEX.find(line)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
      val valueType = propId and 0xff0000

      val builder = VehiclePropValue.newBuilder()
        .setProp(propId)
        .setValueType(valueType)
        .setAreaId(areaId)
        .setStatus(status)
        .setTimestamp(timestamp)

      if (line.startsWith("HalPropValue{")) {
        // Modern structure: the payload follows `Value:` up to the closing brace.
        val valueStr = MODERN_VALUE_SUFFIX_REGEX.find(line)?.groupValues?.get(1) ?: return builder.build()
        parseModernHalPropValuePayload(builder, valueType, valueStr)
      }
      else {
        // Classic key-value structure: parse explicit typed arrays and string fields.
        parseStructuredValuePayload(builder, line)
      }

      return builder.build()
    }

    /**
     * Parses the payload of a modern single-line `HalPropValue` based on the property's value type.
     */
    private fun parseModernHalPropValuePayload(builder: VehiclePropValue.Builder, valueType: Int, rawValue: String) {
      // NO_VALUE yields a value with an empty payload rather than no value at all.
      if (rawValue.trim() == "NO_VALUE") return

      when (valueType) {
        0x200000 -> {
          // Boolean: TRUE, FALSE or a number.
          val value = rawValue.trim()
          val boolInt = when {
            value.equals("TRUE", ignoreCase = true) -> 1
            value.equals("FALSE", ignoreCase = true) -> 0
            else -> parseScalarInt(value)
          }
          boolInt?.let { builder.addInt32Values(it) }
        }
        0x400000 -> {
          // Int32 scalar.
          parseScalarInt(rawValue.trim())?.let { builder.addInt32Values(it) }
        }
        0x410000 -> {
          // Int32 vector.
          for (elem in extractBracketElements(rawValue)) {
            parseScalarInt(elem)?.let { builder.addInt32Values(it) }
          }
        }
        0x500000 -> {
          // Int64 scalar.
          parseScalarLong(rawValue.trim())?.let { builder.addInt64Values(it) }
        }
        0x510000 -> {
          // Int64 vector.
          for (elem in extractBracketElements(rawValue)) {
            parseScalarLong(elem)?.let { builder.addInt64Values(it) }
          }
        }
        0x600000 -> {
          // Float scalar.
          parseScalarFloat(rawValue.trim())?.let { builder.addFloatValues(it) }
        }
        0x610000 -> {
          // Float vector.
          for (elem in extractBracketElements(rawValue)) {
            parseScalarFloat(elem)?.let { builder.addFloatValues(it) }
          }
        }
        0x100000 -> {
          // String: the raw payload is used as is.
          builder.setStringValue(rawValue)
        }
        0x700000 -> {
          // Bytes: a bracketed list of byte literals.
          val byteList = mutableListOf<Byte>()
          for (elem in extractBracketElements(rawValue)) {
            // toByte keeps the low eight bits, so 0xff parses as 255 and is stored as -1.
            elem.parseIntLiteral()?.let { byteList.add(it.toByte()) }
          }
          if (byteList.isNotEmpty()) {
            builder.setBytesValue(ByteString.copyFrom(byteList.toByteArray()))
          }
        }
        0xe00000 -> {
          // Mixed: contains floatValues/int32Values fields like the classic dump output.
          parseStructuredValuePayload(builder, rawValue)
        }
      }
    }

    /**
     * Parses a single classic key-value structured representation of a property value.
     * Matches types such as `int32Values: [1, 2, 2]`, `floatValues: [3000.0]`, `bytes: [...]` and `string: "str"`.
     */
    private fun parseStructuredValuePayload(builder: VehiclePropValue.Builder, text: String) {
      FLOAT_VALUES_REGEX.find(text)?.groupValues?.get(1)?.let { listStr ->
        splitNonBlank(listStr).forEach { itemStr -> parseScalarFloat(itemStr)?.let { builder.addFloatValues(it) } }
      }
      INT32_VALUES_REGEX.find(text)?.groupValues?.get(1)?.let { listStr ->
        splitNonBlank(listStr).forEach { itemStr -> parseScalarInt(itemStr)?.let { builder.addInt32Values(it) } }
      }
      INT64_VALUES_REGEX.find(text)?.groupValues?.get(1)?.let { listStr ->
        splitNonBlank(listStr).forEach { itemStr -> parseScalarLong(itemStr)?.let { builder.addInt64Values(it) } }
      }
      BYTES_VALUES_REGEX.find(text)?.groupValues?.get(1)?.let { listStr ->
        splitNonBlank(listStr).mapNotNull { itemStr -> itemStr.parseIntLiteral()?.toByte() }.toByteArray().let {
          if (it.isNotEmpty()) builder.setBytesValue(ByteString.copyFrom(it))
        }
      }
      STRING_VALUE_REGEX.find(text)?.groupValues?.get(1)?.let {
        // An empty string is stored only for string-typed properties, so other types get no empty
        // string field.
        if (it.isNotEmpty() || builder.valueType == 0x100000) {
          builder.setStringValue(it)
        }
      }
    }

    /** Returns the elements of a bracketed, comma-separated list such as `[a, b, c]`, trimmed and without empty entries. */
    private fun extractBracketElements(rawValue: String): List<String> {
      val trimmed = rawValue.trim()
      // Example: " [1, , 2] " gives ["1", "2"]; text without brackets is split the same way.
      val content = trimmed.removePrefix("[").removeSuffix("]")
      return splitNonBlank(content)
    }

    /** Splits a comma-separated dump list body (the text between brackets), trimming elements and dropping empties. */
    private fun splitNonBlank(content: String): List<String> {
      if (content.isBlank()) return emptyList()
      return content.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }

    private fun parseScalarInt(token: String): Int? {
      // Scalar tokens may be printed as `Name(0x..)` for enum constants or as bare hex or decimal literals.
      val enumMatch = ENUM_OR_HEX_VALUE_REGEX.matchEntire(token.trim())
      // Example: "Name(0x10)" gives 16, and "5 Name" gives 5, since one trailing word is allowed.
      if (enumMatch != null) {
        return enumMatch.groupValues[1].parseIntLiteral()
      }
      // Fallback: parse the first component in case of extra spaces.
      return token.trim().substringBefore(' ').parseIntLiteral()
    }

    private fun parseScalarLong(token: String): Long? = token.trim().substringBefore(' ').parseLongLiteral()

    /**
     * Only the first token is parsed, so "1.5 unit" gives 1.5; a token that does not parse returns
     * null and is dropped by the caller.
     */
    private fun parseScalarFloat(token: String): Float? = token.trim().substringBefore(' ').toFloatOrNull()

    private fun String.parseIntLiteral(): Int? {
      val s = this.trim()
      return try {
        if (s.startsWith("0x", ignoreCase = true)) {
          // Parsing as unsigned 64-bit lets 32-bit hex literals map onto negative ints, so
          // 0xffffffff becomes -1. Longer literals keep only the low 32 bits, so 0x100000001
          // becomes 1. More than 16 hex digits throws and yields null.
          java.lang.Long.parseUnsignedLong(s.substring(2), 16).toInt()
        }
        else {
          s.toInt()
        }
      }
      catch (_: NumberFormatException) {
        null
      }
    }

    private fun String.parseLongLiteral(): Long? {
      val s = this.trim()
      return try {
        if (s.startsWith("0x", ignoreCase = true)) {
          // 0xffffffffffffffff becomes -1L, and more than 16 hex digits yields null.
          java.lang.Long.parseUnsignedLong(s.substring(2), 16)
        }
        else {
          s.toLong()
        }
      }
      catch (_: NumberFormatException) {
        null
      }
    }
  }
}
