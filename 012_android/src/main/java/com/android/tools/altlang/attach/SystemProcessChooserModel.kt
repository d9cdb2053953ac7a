/*
 * Derives the enabled state, warnings and visible controls of a process-attach chooser from
 * observable device, process, filter and memory-region models. Each derived property is bound in
 * init with PropertyGraph.dependsUpon, so it is recomputed whenever one of its listed sources
 * changes. Some derived properties feed others: the two Java warnings gate attachJavaEnabled, the
 * unrooted warning gates native attach and the already-attached warning, and the booting flag
 * hides the root and JDWP buttons. load and save persist the two attach checkboxes as "1"/"0"
 * strings and then delegate to the device, process and filter models in that order.
 */
package com.android.tools.altlang.attach

import com.android.tools.altlang.attach.process.impl.trackerPid
import com.android.tools.altlang.attach.process.impl.isJava
import com.android.tools.altlang.attach.process.impl.isJavaWithNoJdwp
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.observable.properties.PropertyGraph

class SystemProcessChooserModel(val log: Logger,
                                propertyGraph: PropertyGraph,
                                val deviceModel: DeviceModel,
                                val filterModel: FilterModel,
                                val processModel: ProcessModel,
                                private val memoryRegionModel: MemoryRegionModel) {

  /**
   * Enabled flags start false and checked flags start true, so a debugger is wanted only once the
   * enabled flag is derived true and the user has not unchecked it.
   */
  val attachJavaEnabled = propertyGraph.property(false)
  val attachJavaChecked = propertyGraph.property(true)
  val attachNativeEnabled = propertyGraph.property(false)
  val attachNativeChecked = propertyGraph.property(true)

  val showSystemProcessesEnabled = propertyGraph.property(false)

  val attachButtonEnabled = propertyGraph.property(false)

  /**
   * Outcome of an adb root attempt; showAdbRootError treats ADB_ROOT_FALSE and every later value
   * as an error and the first four values as no error.
   */
  enum class AdbRootStatus {
    ADB_ROOT_STATUS_UNKNOWN,
    ADB_ROOTED,
    ADB_UNROOTED,
    ADB_ROOT_TRUE,
    ADB_ROOT_FALSE,
    ADB_ROOT_TIMEOUT,
    ADB_ROOT_COMMAND_REJECTED,
    ADB_ROOT_IOEXCEPTION,
    ADB_ROOT_UNRESPONSIVE,
    ADB_ROOT_UNKNOWN_FAILURE
  }

  /**
   * Starts at ADB_ROOT_STATUS_UNKNOWN, which maps to no error in showAdbRootError.
   */
  private val adbRootStatus = propertyGraph.property(AdbRootStatus.ADB_ROOT_STATUS_UNKNOWN)

  val showRootButton = propertyGraph.property(false)
  val showRootedMessage = propertyGraph.property(false)
  val showAdbRootError = propertyGraph.property(false)
  val showJdwpButton = propertyGraph.property(false)
  val showJdwpEnabled = propertyGraph.property(false)

  val showDeviceBooting = propertyGraph.property(false)

  val warnJavaProcessWithNoJdwp = propertyGraph.property(false)

  val warnNativeDebuggingDisabledDueToUnrootedDevice = propertyGraph.property(false)

  val warnNativeDebuggerAlreadyAttached = propertyGraph.property(false)

  val warnNotAJavaProcess = propertyGraph.property(false)

  val showMemoryRegionWindow = propertyGraph.property(false)

  init {
    // Java attach needs a device and a selected process that is in the filtered set, and neither
    // Java warning may be showing; the warnings carry the process-kind checks from
    // getJavaDisabledReason.
    attachJavaEnabled.dependsUpon(processModel.isSelectedProcessInFilteredSet,
                                  deviceModel.selectedDevice,
                                  warnNotAJavaProcess,
                                  warnJavaProcessWithNoJdwp) {
      processModel.isSelectedProcessInFilteredSet.get() &&
      deviceModel.selectedDevice.get() != null &&
      !warnNotAJavaProcess.get() &&
      !warnJavaProcessWithNoJdwp.get()
    }

    attachNativeEnabled.dependsUpon(processModel.isSelectedProcessInFilteredSet,
                                    deviceModel.selectedDevice,
                                    warnNativeDebuggingDisabledDueToUnrootedDevice,
                                    processModel.selectedProcess) {

      if (processModel.isSelectedProcessInFilteredSet.get() && deviceModel.selectedDevice.get() != null) {
        val info = processModel.selectedProcess.get()

        // A trackerPid of zero is required, so a process with a non-zero trackerPid disables
        // native attach and raises warnNativeDebuggerAlreadyAttached instead.
        if (info != null && info.trackerPid == 0 && !warnNativeDebuggingDisabledDueToUnrootedDevice.get()) {
          true
        }
        else {
          false
        }
      }
      else {
        false
      }
    }

    // Any device change resets the process list to empty, so processes from the previously
    // selected device are dropped.
    processModel.allProcesses.dependsUpon(deviceModel.selectedDevice) {
      emptyList()
    }

    showSystemProcessesEnabled.dependsUpon(deviceModel.selectedDevice) {
      deviceModel.selectedDevice.get() != null
    }

    // The button is enabled when at least one debugger is both enabled and checked; for example,
    // Java enabled but unchecked with native enabled and checked still enables it.
    attachButtonEnabled.dependsUpon(attachJavaChecked, attachNativeChecked, attachJavaEnabled, attachNativeEnabled) {
      getWantJavaDebugger() || getWantNativeDebugger()
    }

    warnJavaProcessWithNoJdwp.dependsUpon(deviceModel.selectedDevice,
                                          processModel.selectedProcess,
                                          deviceModel.isDeviceOnline,
                                          processModel.selectedProcess,
                                          processModel.filteredProcesses) {
      // Because getJavaDisabledReason tests device, process and filtered-set membership first,
      // this is true only when all three hold and the process is Java without JDWP.
      getJavaDisabledReason() == JavaDisabledReason.JAVA_WITH_NO_JDWP
    }

    warnNotAJavaProcess.dependsUpon(deviceModel.selectedDevice,
                                    processModel.selectedProcess,
                                    deviceModel.isDeviceOnline,
                                    processModel.selectedProcess,
                                    processModel.filteredProcesses) {
      // True only after the device, process, filter and JDWP checks pass and isJava() returns
      // false, so it never shows together with warnJavaProcessWithNoJdwp.
      getJavaDisabledReason() == JavaDisabledReason.NOT_A_JAVA_PROCESS
    }

    warnNativeDebuggingDisabledDueToUnrootedDevice.dependsUpon(deviceModel.selectedDevice,
                                                               processModel.selectedProcess,
                                                               processModel.filteredProcesses,
                                                               deviceModel.isDeviceRooted) {
      // The unrooted warning appears only when a device is selected, it is not rooted and the
      // selected process is in the filtered set.
      if (deviceModel.selectedDevice.get() == null) {
        false
      }
      else if (!deviceModel.isDeviceRooted.get()) {
        processModel.isSelectedProcessInFilteredSet.get()
      }
      else {
        false
      }
    }

    warnNativeDebuggerAlreadyAttached.dependsUpon(deviceModel.selectedDevice,
                                                  processModel.selectedProcess,
                                                  processModel.filteredProcesses,
                                                  warnNativeDebuggingDisabledDueToUnrootedDevice) {
      if (deviceModel.selectedDevice.get() == null) {
        false
      }
      else if (!processModel.isSelectedProcessInFilteredSet.get()) {
        false
      }
      else if (warnNativeDebuggingDisabledDueToUnrootedDevice.get()) {
        false
      }
      else {
        val info = processModel.selectedProcess.get()

        // A non-zero tracer pid means another debugger is already attached
        if (info != null && info.trackerPid != 0) {
          true
        }
        else {
          false
        }
      }
    }

    // Changing the filter text, the system-process toggle or the device each asks the process
    // model to bring the preferred process into view; setIfDifferent skips the write when the flag
    // is already true.
    filterModel.filterText.afterChange {
      processModel.makePreferredProcessVisible.setIfDifferent(true)
    }

    processModel.showSystemProcesses.afterChange {
      processModel.makePreferredProcessVisible.setIfDifferent(true)
    }

    deviceModel.selectedDevice.afterChange {
      processModel.makePreferredProcessVisible.setIfDifferent(true)
    }

    showRootButton.dependsUpon(deviceModel.selectedDevice,
                               deviceModel.isDeviceRooted,
                               showDeviceBooting,
                               deviceModel.roDebuggable) {
      // roDebuggable is compared as a string, so only the exact value "1" offers the root button;
      // it is also hidden while the device is booting or already rooted.
      deviceModel.selectedDevice.get() != null &&
      !deviceModel.isDeviceRooted.get() &&
      !showDeviceBooting.get() &&
      deviceModel.roDebuggable.get() == "1"
    }

    showMemoryRegionWindow.dependsUpon(deviceModel.selectedDevice,
                                       memoryRegionModel.regions,
                                       deviceModel.isDeviceRooted,
                                       deviceModel.roDebuggable) {
      // The window shows for a selected device when roDebuggable is "1" or any memory regions are
      // already known; isDeviceRooted triggers recomputation without entering the result.
      deviceModel.selectedDevice.get() != null &&
        (deviceModel.roDebuggable.get() == "1" || memoryRegionModel.regions.get().isNotEmpty())
    }

    showRootedMessage.dependsUpon(deviceModel.selectedDevice, deviceModel.isDeviceRooted) {
      if (deviceModel.selectedDevice.get() == null) {
        false
      }
      else {
        // With a device selected this mirrors isDeviceRooted; without one it is false.
        deviceModel.isDeviceRooted.get()
      }
    }

    showAdbRootError.dependsUpon(deviceModel.selectedDevice,
                                 showRootedMessage,
                                 adbRootStatus) {
      // A rooted device hides any adb root error, whatever the stored status.
      if (showRootedMessage.get()) {
        // showRootedMessage supersedes showAdbRootError
        false
      }
      else {
        when (adbRootStatus.get()) {
          SystemProcessChooserModel.AdbRootStatus.ADB_ROOT_STATUS_UNKNOWN -> false
          SystemProcessChooserModel.AdbRootStatus.ADB_ROOTED -> false
          SystemProcessChooserModel.AdbRootStatus.ADB_UNROOTED -> false
          SystemProcessChooserModel.AdbRootStatus.ADB_ROOT_TRUE -> false
          SystemProcessChooserModel.AdbRootStatus.ADB_ROOT_FALSE -> true
          SystemProcessChooserModel.AdbRootStatus.ADB_ROOT_TIMEOUT -> true
          SystemProcessChooserModel.AdbRootStatus.ADB_ROOT_COMMAND_REJECTED -> true
          SystemProcessChooserModel.AdbRootStatus.ADB_ROOT_IOEXCEPTION -> true
          SystemProcessChooserModel.AdbRootStatus.ADB_ROOT_UNRESPONSIVE -> true
          SystemProcessChooserModel.AdbRootStatus.ADB_ROOT_UNKNOWN_FAILURE -> true
        }
      }
    }

    showJdwpButton.dependsUpon(deviceModel.selectedDevice,
                               deviceModel.jdwpEnabled,
                               showDeviceBooting,
                               deviceModel.roDebuggable) {
      // The JDWP button and the JDWP-enabled notice are split on jdwpEnabled being "1", so they
      // never show together; only the button also requires roDebuggable "1".
      deviceModel.selectedDevice.get() != null &&
      deviceModel.jdwpEnabled.get() != "1" &&
      !showDeviceBooting.get() &&
      deviceModel.roDebuggable.get() == "1"
    }

    showJdwpEnabled.dependsUpon(deviceModel.selectedDevice,
                                deviceModel.jdwpEnabled,
                                showDeviceBooting,
                                deviceModel.roDebuggable) {
      deviceModel.selectedDevice.get() != null &&
      deviceModel.jdwpEnabled.get() == "1" &&
      !showDeviceBooting.get()
    }

    // A selected device that is not online counts as booting, which hides the root and JDWP
    // controls above.
    showDeviceBooting.dependsUpon(deviceModel.selectedDevice, deviceModel.isDeviceOnline) {
      if (deviceModel.selectedDevice.get() == null) {
        false
      }
      else {
        !deviceModel.isDeviceOnline.get()
      }
    }
  }

  /**
   * Combines the derived enabled flag with the user's checkbox; attachButtonEnabled is the OR of
   * this and getWantNativeDebugger.
   */
  fun getWantJavaDebugger(): Boolean {
    return attachJavaEnabled.get() && attachJavaChecked.get()
  }

  fun getWantNativeDebugger(): Boolean {
    return attachNativeEnabled.get() && attachNativeChecked.get()
  }

  enum class JavaDisabledReason {
    NOT_DISABLED,
    NO_PROCESS_SELECTED,
    SELECTED_PROCESS_NOT_IN_FILTERED_PROCESS,
    NO_DEVICE_SELECTED,
    NOT_A_JAVA_PROCESS,
    JAVA_WITH_NO_JDWP
  }

  /**
   * The branches are tested in order, so the first failing condition names the reason;
   * JAVA_WITH_NO_JDWP is tested before NOT_A_JAVA_PROCESS and wins if both could apply.
   */
  private fun getJavaDisabledReason(): JavaDisabledReason {
    val process = processModel.selectedProcess.get()

    return when {
      deviceModel.selectedDevice.get() == null -> {
        JavaDisabledReason.NO_DEVICE_SELECTED
      }
      process == null -> {
        JavaDisabledReason.NO_PROCESS_SELECTED
      }
      !processModel.isSelectedProcessInFilteredSet.get() -> {
        JavaDisabledReason.SELECTED_PROCESS_NOT_IN_FILTERED_PROCESS
      }
      process.isJavaWithNoJdwp() -> {
        JavaDisabledReason.JAVA_WITH_NO_JDWP
      }
      !(process.isJava()) -> {
        JavaDisabledReason.NOT_A_JAVA_PROCESS
      }
      else -> {
        JavaDisabledReason.NOT_DISABLED
      }
    }
  }

  /**
   * Any stored value other than "0" sets the checkbox, matching the "1"/"0" strings written by
   * save.
   */
  fun load(properties: PropertiesComponent) {
    attachJavaChecked.setIfDifferent(AttachPersistenceKeys.ATTACH_JAVA.getValue(properties) != "0")
    attachNativeChecked.setIfDifferent(AttachPersistenceKeys.ATTACH_NATIVE.getValue(properties) != "0")
    deviceModel.load(properties)
    processModel.load(properties)
    filterModel.load(properties)
  }

  fun save(properties: PropertiesComponent) {
    // Checkboxes are written before the sub-models, in the same order load reads them.
    AttachPersistenceKeys.ATTACH_JAVA.setValue(properties, if (attachJavaChecked.get()) "1" else "0")
    AttachPersistenceKeys.ATTACH_NATIVE.setValue(properties, if (attachNativeChecked.get()) "1" else "0")
    deviceModel.save(properties)
    processModel.save(properties)
    filterModel.save(properties)
  }
}
