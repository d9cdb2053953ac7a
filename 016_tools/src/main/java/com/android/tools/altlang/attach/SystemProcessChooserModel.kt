/*
 * Holds the state of a dialog for attaching Java and native debuggers to a process on a selected
 * device, as observable properties from a PropertyGraph. The init block links each derived
 * property to its source properties on the device, process, filter and memory region models, so
 * warnings, buttons and messages follow from the device, the process and the root and JDWP
 * settings. The Java warnings come from one ranked check, javaDisabledReason. load and save
 * persist the two debugger checkboxes and the chosen debugger id, then pass the same
 * PropertiesComponent to the device, process and filter models in that order.
 */
package com.android.tools.altlang.attach

import com.android.tools.altlang.attach.process.impl.getTrackerPid
import com.android.tools.altlang.attach.process.impl.isJava
import com.android.tools.altlang.attach.process.impl.isJavaWithNoJdwp
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.observable.properties.PropertyGraph

/**
 * Every property below is either a user choice (the Checked ones and selectedDebuggerId) or a
 * value the init block derives from other properties.
 */
class SystemProcessChooserModel(
    val log: Logger,
    propertyGraph: PropertyGraph,
    val deviceModel: DeviceModel,
    val filterModel: FilterModel,
    val processModel: ProcessModel,
    private val memoryRegionModel: MemoryRegionModel
) {
    /**
     * Derived and not persisted; attachJavaChecked keeps the user's choice, and only both together
     * count as wanting the Java debugger.
     */
    val attachJavaEnabled = propertyGraph.property(false)
    val attachJavaChecked = propertyGraph.property(true)

    val attachNativeEnabled = propertyGraph.property(false)
    val attachNativeChecked = propertyGraph.property(true)

    /**
     * "Auto" is also the fallback in load when no debugger id has been stored.
     */
    val selectedDebuggerId = propertyGraph.property("Auto")

    val showSystemProcessesEnabled = propertyGraph.property(false)

    val attachButtonEnabled = propertyGraph.property(false)

    /**
     * Feeds only showAdbRootError; the initial unknown status maps to no error being shown.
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
    val warnNotAJavaProcess = propertyGraph.property(false)

    val showMemoryRegionWindow = propertyGraph.property(false)

    /**
     * Both getters read current values on each call; attachButtonEnabled is derived from these
     * same four properties.
     */
    val wantJavaDebugger: Boolean
        get() = attachJavaEnabled.get() && attachJavaChecked.get()
    val wantNativeDebugger: Boolean
        get() = attachNativeEnabled.get() && attachNativeChecked.get()

    init {
        // Java attach needs a visible selected process on a selected device with no Java warning
        dependsUpon(
            attachJavaEnabled,
            arrayOf(
                processModel.isSelectedProcessInFilteredSet,
                deviceModel.selectedDevice,
                warnNotAJavaProcess,
                warnJavaProcessWithNoJdwp)
        ) {
            // Either Java warning disables Java attach, so a visible Java process without JDWP
            // stays unattachable even with a device selected.
            processModel.isSelectedProcessInFilteredSet.get() &&
                deviceModel.selectedDevice.get() != null &&
                !warnNotAJavaProcess.get() &&
                !warnJavaProcessWithNoJdwp.get()
        }
        dependsUpon(
            attachNativeEnabled,
            arrayOf(
                processModel.isSelectedProcessInFilteredSet,
                deviceModel.selectedDevice,
                warnNativeDebuggingDisabledDueToUnrootedDevice,
                processModel.selectedProcess
            )
        ) {
            // A null selected process disables native attach outright, before the tracker pid is
            // read.
            val info = processModel.selectedProcess.get()
            /* attaching when tracer has PID is unsupported */
            processModel.isSelectedProcessInFilteredSet.get() &&
                deviceModel.selectedDevice.get() != null && info != null && info.getTrackerPid() == 0 &&
                !warnNativeDebuggingDisabledDueToUnrootedDevice.get()
        }

        // When the selected device changes, clear the process list
        dependsUpon(
            processModel.allProcesses,
            arrayOf(deviceModel.selectedDevice)
        ) { listOf() }

        // We disable the "show system apps" option if no device is selected
        dependsUpon(
            showSystemProcessesEnabled,
            arrayOf(deviceModel.selectedDevice)
        ) { deviceModel.selectedDevice.get() != null }

        // Enable the attach button when either debugger is enabled and checked
        dependsUpon(
            attachButtonEnabled,
            arrayOf(
                attachJavaChecked,
                attachNativeChecked,
                attachJavaEnabled,
                attachNativeEnabled
            )
        ) {
            wantJavaDebugger || wantNativeDebugger
        }

        // Warn when the selected process is a Java process without JDWP
        dependsUpon(
            warnJavaProcessWithNoJdwp,
            arrayOf(
                deviceModel.selectedDevice,
                processModel.selectedProcess,
                deviceModel.isDeviceOnline,
                processModel.selectedProcess,
                processModel.filteredProcesses
            )
        ) { javaDisabledReason == JavaDisabledReason.JAVA_WITH_NO_JDWP }

        // Warn when the selected process is not a Java process
        dependsUpon(
            warnNotAJavaProcess,
            arrayOf(
                deviceModel.selectedDevice,
                processModel.selectedProcess,
                deviceModel.isDeviceOnline,
                processModel.selectedProcess,
                processModel.filteredProcesses
            )
        ) { javaDisabledReason == JavaDisabledReason.NOT_A_JAVA_PROCESS }

        // Warn that native debugging is disabled when the selected device is not rooted
        dependsUpon(
            warnNativeDebuggingDisabledDueToUnrootedDevice,
            arrayOf(
                deviceModel.selectedDevice,
                processModel.selectedProcess,
                processModel.filteredProcesses,
                deviceModel.isDeviceRooted
            )
        ) {
            // While this is true, attachNativeEnabled is false; with no device, or with the
            // process filtered out, the warning stays off and native attach is disabled for those
            // reasons instead.
            deviceModel.selectedDevice.get() != null && !deviceModel.isDeviceRooted.get() &&
                // Only if the selected process is visible
                processModel.isSelectedProcessInFilteredSet.get()
        }
        // A change to the filter text, the system-process toggle or the selected device each asks
        // the process model to bring the preferred process back into view.
        filterModel.filterText.afterChange { processModel.makePreferredProcessVisible.setIfDifferent(true) }
        processModel.showSystemProcesses.afterChange { processModel.makePreferredProcessVisible.setIfDifferent(true) }
        deviceModel.selectedDevice.afterChange { processModel.makePreferredProcessVisible.setIfDifferent(true) }

        // Root button is only visible on debuggable builds that are not yet rooted
        dependsUpon(
            showRootButton,
            arrayOf(
                deviceModel.selectedDevice,
                deviceModel.isDeviceRooted,
                showDeviceBooting,
                deviceModel.roDebuggable
            )
        ) {
            // roDebuggable is a string, so only exactly "1" counts; while the device is booting
            // the button stays hidden even on an unrooted debuggable device.
            deviceModel.selectedDevice.get() != null && !deviceModel.isDeviceRooted.get() && !showDeviceBooting.get() && deviceModel.roDebuggable.get() == "1"
        }

        // A non-debuggable build still shows the window once at least one memory region is known;
        // isDeviceRooted is listed as a source but does not enter the result.
        dependsUpon(
            showMemoryRegionWindow,
            arrayOf(
                deviceModel.selectedDevice,
                memoryRegionModel.regions,
                deviceModel.isDeviceRooted,
                deviceModel.roDebuggable
            )
        ) {
            // Only show the memory region window on a debuggable build or if memory regions are known
            deviceModel.selectedDevice.get() != null && (deviceModel.roDebuggable.get() == "1" || memoryRegionModel.regions.get().isNotEmpty())
        }

        // When this is true it also forces showAdbRootError to false below.
        dependsUpon(showRootedMessage, arrayOf(deviceModel.selectedDevice, deviceModel.isDeviceRooted)) {
            deviceModel.selectedDevice.get() != null && deviceModel.isDeviceRooted.get()
        }

        dependsUpon(
            showAdbRootError,
            arrayOf(
                deviceModel.selectedDevice,
                showRootedMessage,
                adbRootStatus)
        ) {
            // The when is an expression over the enum with no else branch, so a new AdbRootStatus
            // value will not compile until it is mapped here.
            if (showRootedMessage.get())
                false
            else {
                when(adbRootStatus.get()) {
                    AdbRootStatus.ADB_ROOT_STATUS_UNKNOWN -> false
                    AdbRootStatus.ADB_ROOTED -> false // we already have root
                    AdbRootStatus.ADB_UNROOTED -> false // no error occured
                    AdbRootStatus.ADB_ROOT_TRUE -> false // rooting was successful
                    // Every failure outcome shows the error, and the four non-failure outcomes
                    // above do not.
                    AdbRootStatus.ADB_ROOT_FALSE -> true
                    AdbRootStatus.ADB_ROOT_TIMEOUT -> true
                    AdbRootStatus.ADB_ROOT_COMMAND_REJECTED -> true
                    AdbRootStatus.ADB_ROOT_IOEXCEPTION -> true
                    AdbRootStatus.ADB_ROOT_UNRESPONSIVE -> true
                    AdbRootStatus.ADB_ROOT_UNKNOWN_FAILURE -> true
                }
            }
        }

        // JDWP Button is only visible on debuggable builds where JDWP is not enabled
        dependsUpon(
            showJdwpButton,
            arrayOf(
                deviceModel.selectedDevice,
                deviceModel.jdwpEnabled,
                showDeviceBooting,
                deviceModel.roDebuggable
            )
        ) {
            // A jdwpEnabled value other than "1", including an empty or missing one, counts as
            // JDWP being off.
            deviceModel.selectedDevice.get() != null && deviceModel.jdwpEnabled.get() != "1" && !showDeviceBooting.get() && deviceModel.roDebuggable.get() == "1"
        }
        // Unlike the JDWP button, this message does not check roDebuggable, even though
        // roDebuggable is listed as a source.
        dependsUpon(
            showJdwpEnabled,
            arrayOf(deviceModel.selectedDevice, deviceModel.jdwpEnabled, showDeviceBooting, deviceModel.roDebuggable)
        ) { deviceModel.selectedDevice.get() != null && deviceModel.jdwpEnabled.get() == "1" && !showDeviceBooting.get() }
        // A selected device that is not online counts as booting, which hides the root and JDWP
        // controls above.
        dependsUpon(
            showDeviceBooting,
            arrayOf(deviceModel.selectedDevice, deviceModel.isDeviceOnline)
        ) { deviceModel.selectedDevice.get() != null && !deviceModel.isDeviceOnline.get() }
    }

    /**
     * getValue returns null for a key that was never saved, and null != "0", so both checkboxes
     * start checked; only a stored "0" unchecks them.
     */
    fun load(properties: PropertiesComponent) {
        attachJavaChecked.setIfDifferent(properties.getValue(DEBUGGABLE_ATTACH_JAVA) != "0")
        attachNativeChecked.setIfDifferent(properties.getValue(DEBUGGABLE_ATTACH_NATIVE) != "0")
        val value = properties.getValue(DEBUGGABLE_SELECTED_DEBUGGER)
        selectedDebuggerId.setIfDifferent(value ?: "Auto")
        deviceModel.load(properties)
        processModel.load(properties)
        filterModel.load(properties)
    }

    /**
     * Writes "1" or "0" so that load reads the same state back.
     */
    fun save(properties: PropertiesComponent) {
        properties.setValue(DEBUGGABLE_ATTACH_JAVA, if (attachJavaChecked.get()) "1" else "0")
        properties.setValue(DEBUGGABLE_ATTACH_NATIVE, if (attachNativeChecked.get()) "1" else "0")
        properties.setValue(DEBUGGABLE_SELECTED_DEBUGGER, selectedDebuggerId.get())
        deviceModel.save(properties)
        processModel.save(properties)
        filterModel.save(properties)
    }

    /**
     * Outcomes of asking for root; showAdbRootError maps each value to showing an error or not.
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
     * Only JAVA_WITH_NO_JDWP and NOT_A_JAVA_PROCESS drive warnings; the other reasons leave both
     * Java warnings false.
     */
    enum class JavaDisabledReason {
        NOT_DISABLED,
        NO_PROCESS_SELECTED,
        SELECTED_PROCESS_NOT_IN_FILTERED_PROCESS,
        NO_DEVICE_SELECTED,
        NOT_A_JAVA_PROCESS,
        JAVA_WITH_NO_JDWP
    }

    /**
     * The checks are ranked, and the first match wins. For example, with no device selected the
     * result is NO_DEVICE_SELECTED even if a stale process is still selected. A Java process
     * without JDWP is tested before isJava, so it yields JAVA_WITH_NO_JDWP rather than
     * NOT_A_JAVA_PROCESS, and only one of the two warnings can be on at a time.
     */
    private val javaDisabledReason: JavaDisabledReason
        get() {
            val selectedProcess = processModel.selectedProcess.get()
            return when {
                deviceModel.selectedDevice.get() == null -> JavaDisabledReason.NO_DEVICE_SELECTED
                selectedProcess == null -> JavaDisabledReason.NO_PROCESS_SELECTED
                !processModel.isSelectedProcessInFilteredSet.get() -> JavaDisabledReason.SELECTED_PROCESS_NOT_IN_FILTERED_PROCESS
                selectedProcess.isJavaWithNoJdwp() -> JavaDisabledReason.JAVA_WITH_NO_JDWP
                !selectedProcess.isJava() -> JavaDisabledReason.NOT_A_JAVA_PROCESS
                else -> JavaDisabledReason.NOT_DISABLED
            }
        }

    /**
     * Keys under which load and save store the checkbox states and the debugger id in
     * PropertiesComponent.
     */
    companion object {
        private const val DEBUGGABLE_ATTACH_JAVA = "asfp.attach.java"
        private const val DEBUGGABLE_ATTACH_NATIVE = "asfp.attach.native"
        private const val DEBUGGABLE_SELECTED_DEBUGGER = "asfp.attach.selected_debugger"
    }
}
