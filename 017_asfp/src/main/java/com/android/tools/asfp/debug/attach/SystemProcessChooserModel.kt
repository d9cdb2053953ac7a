package com.android.tools.asfp.debug.attach

import com.android.ddmlib.IDevice
import com.android.tools.asfp.process.ProcessInfo
import com.android.tools.asfp.process.impl.isJavaWithNoJdwp
import com.android.tools.asfp.process.impl.parseProcessInfoPersistableName
import com.android.tools.asfp.process.impl.persistableName
import com.android.tools.asfp.process.impl.pid
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.progress.runBlockingCancellable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting

/**
 * Model of the system process chooser: the selected device and process, the process list and its filter, and the
 * state of the attach options.
 */
class SystemProcessChooserModel {
    private val propertyGraph = PropertyGraph()

    /** The currently-selected device. */
    val selectedDevice = propertyGraph.property<IDevice?>(null)
    /** The serial number of the preferred device, persisted through [load] and [save]. */
    val preferredDeviceSerialNumber = propertyGraph.property("")
    /** The currently-selected process. */
    val selectedProcess = propertyGraph.property<ProcessInfo?>(null)
    /** The preferred process, restored by [load]. */
    val preferredProcess = propertyGraph.property<ProcessInfo?>(null)
    /** The available processes; cleared whenever [selectedDevice] changes. */
    val allProcesses = propertyGraph.property<List<ProcessInfo>>(emptyList())
    /**
     * Filtered processes to display in the UI. These are the results of [allProcesses] filtered based on
     * [showSystemProcesses] and [filterText].
     */
    val filteredProcesses = propertyGraph.property<List<ProcessInfo>>(emptyList())
    /** The filter text. */
    val filterText = propertyGraph.property("")
    /**
     * Whether the preferred process should be made visible. Set to true whenever [filterText] or
     * [showSystemProcesses] changes.
     */
    val makePreferredProcessVisible = propertyGraph.property(false)
    val attachJavaEnabled = propertyGraph.property(false)
    val attachJavaChecked = propertyGraph.property(true)
    val attachNativeEnabled = propertyGraph.property(false)
    val attachNativeChecked = propertyGraph.property(true)
    val showSystemProcessesEnabled = propertyGraph.property(false)
    val showSystemProcesses = propertyGraph.property(false)
    // Note: attachButtonEnabled does not depend on allProcesses or filteredProcesses.
    val attachButtonEnabled = propertyGraph.property(false)
    val warnJavaProcessWithNoJdwp = propertyGraph.property(false)
    val warnNativeDebuggingDisabledDueToUnrootedDevice = propertyGraph.property(false)
    val warnNotAJavaProcess = propertyGraph.property(false)

    // Keep the last device we used in IDevice.isRoot(). Used to know whether to re-use lastRootCheckResult or not. See
    // logic at isCurrentlySelectedDeviceRooted.
    @VisibleForTesting
    internal var deviceLastCheckedForRoot: IDevice? = null
    @VisibleForTesting
    internal var lastRootCheckResult = false

    init {
        // Java attach needs the selected process to still pass the filter and neither Java warning
        // to be raised.
        dependsUpon(attachJavaEnabled, warnNotAJavaProcess, warnJavaProcessWithNoJdwp) {
            isSelectedProcessInFilteredSet()
                    && !warnNotAJavaProcess.get()
                    && !warnJavaProcessWithNoJdwp.get()
        }
        dependsUpon(attachNativeEnabled, warnNativeDebuggingDisabledDueToUnrootedDevice) {
            isSelectedProcessInFilteredSet()
                    && !warnNativeDebuggingDisabledDueToUnrootedDevice.get()
        }
        // A change of device invalidates the process list.
        dependsUpon(allProcesses, selectedDevice) {
            // A new device empties the list, which in turn recomputes filteredProcesses and the
            // warnings that depend on it.
            emptyList()
        }
        dependsUpon(showSystemProcessesEnabled, selectedDevice) {
            selectedDevice.get() != null
        }
        dependsUpon(
            attachButtonEnabled,
            attachJavaChecked,
            attachNativeChecked,
            attachJavaEnabled,
            attachNativeEnabled
        ) {
            // Enabled when at least one debugger is both enabled and checked, e.g. Java disabled
            // but native enabled and checked gives true.
            wantJavaDebugger || wantNativeDebugger
        }
        dependsUpon(filteredProcesses, allProcesses, filterText, showSystemProcesses) {
            getFilteredProcesses()
        }
        dependsUpon(
            warnJavaProcessWithNoJdwp, selectedDevice, selectedProcess, filteredProcesses
        ) {
            // Only the JAVA_WITH_NO_JDWP and NOT_A_JAVA_PROCESS reasons raise a warning; the other
            // reasons disable Java attach through isSelectedProcessInFilteredSet instead.
            javaDisabledReason == JavaDisabledReason.JAVA_WITH_NO_JDWP
        }
        dependsUpon(warnNotAJavaProcess, selectedDevice, selectedProcess, filteredProcesses) {
            javaDisabledReason == JavaDisabledReason.NOT_A_JAVA_PROCESS
        }
        dependsUpon(
            warnNativeDebuggingDisabledDueToUnrootedDevice,
            selectedDevice,
            selectedProcess,
            filteredProcesses
        ) {
            isSelectedProcessInFilteredSet() && selectedDevice.get() != null && !isCurrentlySelectedDeviceRooted()
        }
        filterText.afterChange {
            // Any change to the filter or to show-system asks the UI to bring the preferred
            // process back into view.
            makePreferredProcessVisible.setIfDifferent(true)
        }
        showSystemProcesses.afterChange {
            makePreferredProcessVisible.setIfDifferent(true)
        }
    }

    val wantJavaDebugger: Boolean
        get() = attachJavaEnabled.get() && attachJavaChecked.get()

    val wantNativeDebugger: Boolean
        get() = attachNativeEnabled.get() && attachNativeChecked.get()

    fun isSelectedProcessInFilteredSet(): Boolean {
        return selectedDevice.get() != null
                && selectedProcess.get()?.pid in filteredProcesses.get().map { it.pid }
    }

    /**
     * Whether the selected device is rooted. Off the UI thread the device is queried directly; on the UI thread the
     * cached result is reused for the same device, otherwise the query runs on the IO dispatcher.
     */
    private fun isCurrentlySelectedDeviceRooted(): Boolean {
        val device = selectedDevice.get() ?: return false
        val isOnUIThread = ApplicationManager.getApplication()?.isDispatchThread ?: false
        // Off the UI thread, and when there is no application instance, the device is always
        // queried afresh, and the result refreshes the cache used on the UI thread.
        if (!isOnUIThread) {
            lastRootCheckResult = device.isRoot
            deviceLastCheckedForRoot = device
            return lastRootCheckResult
        }
        if (device == deviceLastCheckedForRoot) {
            return lastRootCheckResult
        }
        // On the UI thread this blocks until the IO dispatcher returns, so the cache check above
        // keeps a repeated query for the same device from stalling the UI again.
        runBlockingCancellable {
            withContext(Dispatchers.IO) {
                lastRootCheckResult = device.isRoot
                deviceLastCheckedForRoot = device
            }
        }
        return lastRootCheckResult
    }

    @VisibleForTesting
    fun getFilteredProcesses(): List<ProcessInfo> {
        val currentFilter = filterText.get()
        val showSystem = showSystemProcesses.get()
        // An empty filter keeps every process; the system-process filter applies afterwards either
        // way.
        return allProcesses.get()
            .filter { currentFilter.isEmpty() || it.anyFieldContains(currentFilter) }
            .filter { showSystem || !it.isSystemProcess || it.isJavaWithNoJdwp }
    }

    enum class JavaDisabledReason {
        NOT_DISABLED,
        NO_PROCESS_SELECTED,
        SELECTED_PROCESS_NOT_IN_FILTERED_PROCESS,
        NO_DEVICE_SELECTED,
        NOT_A_JAVA_PROCESS,
        JAVA_WITH_NO_JDWP
    }

    private val javaDisabledReason: JavaDisabledReason
        get() {
            val process = selectedProcess.get()
            return when {
                selectedDevice.get() == null ->
                    JavaDisabledReason.NO_DEVICE_SELECTED
                process == null ->
                    JavaDisabledReason.NO_PROCESS_SELECTED
                !isSelectedProcessInFilteredSet() ->
                    JavaDisabledReason.SELECTED_PROCESS_NOT_IN_FILTERED_PROCESS
                // This is checked before isSystemProcess, so a system process that is Java without
                // JDWP reports JAVA_WITH_NO_JDWP rather than NOT_A_JAVA_PROCESS.
                process.isJavaWithNoJdwp ->
                    JavaDisabledReason.JAVA_WITH_NO_JDWP
                process.isSystemProcess ->
                    JavaDisabledReason.NOT_A_JAVA_PROCESS
                else ->
                    JavaDisabledReason.NOT_DISABLED
            }
        }

    fun load(properties: PropertiesComponent) {
        filterText.setIfDifferent(properties.getValue(DEBUGGABLE_PROCESS_FILTER_PROPERTY) ?: "")
        preferredProcess.setIfDifferent(
            parseProcessInfoPersistableName(properties.getValue(DEBUGGABLE_PROCESS_PROPERTY))
        )
        preferredDeviceSerialNumber.setIfDifferent(properties.getValue(DEBUGGABLE_DEVICE_PROPERTY) ?: "")
        // A missing key reads as null, which is not "0", so both attach options default to
        // checked; show-system defaults to off unless the stored value is exactly "1".
        attachJavaChecked.setIfDifferent(properties.getValue(DEBUGGABLE_ATTACH_JAVA) != "0")
        attachNativeChecked.setIfDifferent(properties.getValue(DEBUGGABLE_ATTACH_NATIVE) != "0")
        showSystemProcesses.setIfDifferent(properties.getValue(DEBUGGABLE_SHOW_SYSTEM_PROCESSES) == "1")
    }


    fun save(properties: PropertiesComponent) {
        properties.setValue(DEBUGGABLE_PROCESS_FILTER_PROPERTY, filterText.get())
        // This saves the selected process, not preferredProcess, and writes null when nothing is
        // selected; load reads it back as the preferred process.
        properties.setValue(DEBUGGABLE_PROCESS_PROPERTY, selectedProcess.get()?.persistableName)
        properties.setValue(DEBUGGABLE_DEVICE_PROPERTY, preferredDeviceSerialNumber.get())
        properties.setValue(DEBUGGABLE_ATTACH_JAVA, if (attachJavaChecked.get()) "1" else "0")
        properties.setValue(DEBUGGABLE_ATTACH_NATIVE, if (attachNativeChecked.get()) "1" else "0")
        properties.setValue(DEBUGGABLE_SHOW_SYSTEM_PROCESSES, if (showSystemProcesses.get()) "1" else "0")
    }

    /**
     * Registers [update] for [target] on each of [dependencies] through [PropertyGraph.dependsOn], rejecting a
     * target that appears among its own dependencies.
     */
    private inline fun <reified T> dependsUpon(
        target: GraphProperty<T>,
        vararg dependencies: GraphProperty<*>,
        noinline update: () -> T
    ) {
        if (dependencies.find { it == target } != null) {
            throw IllegalStateException("recursive dependency")
        }
        dependencies.forEach {
            // The same update runs whenever any one of the dependencies changes; the target is
            // recomputed from scratch each time.
            propertyGraph.dependsOn(target, it) { update() }
        }
    }

    companion object {
        /**
         * Skipping set for an equal value keeps dependents and afterChange listeners from firing,
         * e.g. load with an unchanged filter leaves makePreferredProcessVisible alone.
         */
        fun <T> GraphProperty<T>.setIfDifferent(value: T) {
            if (value != get()) {
                set(value)
            }
        }

        // Keys for persisting values in system (using com.intellij.ide.util.PropertiesComponent)
        private const val DEBUGGABLE_PROCESS_FILTER_PROPERTY = "DEBUGGABLE_PROCESS_FILTER"
        private const val DEBUGGABLE_PROCESS_PROPERTY = "DEBUGGABLE_PROCESS"
        private const val DEBUGGABLE_DEVICE_PROPERTY = "DEBUGGABLE_DEVICE"
        private const val DEBUGGABLE_ATTACH_JAVA = "DEBUGGABLE_ATTACH_JAVA"
        private const val DEBUGGABLE_ATTACH_NATIVE = "DEBUGGABLE_ATTACH_NATIVE"
        private const val DEBUGGABLE_SHOW_SYSTEM_PROCESSES = "DEBUGGABLE_SHOW_SYSTEM_PROCESSES"
    }
}
