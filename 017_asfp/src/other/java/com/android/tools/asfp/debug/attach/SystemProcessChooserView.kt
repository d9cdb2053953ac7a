/*
 * A modeless dialog that lists the processes on connected Android devices, lets the user pick one,
 * and attaches a Java, native or automatically chosen debugger to it. One
 * SystemProcessChooserModel, loaded from project properties when the dialog is built and saved
 * again on OK and on cancel, backs the device combo, process table, filter field and checkboxes,
 * and the model's properties decide which controls are enabled and which hint rows are visible. A
 * ProcessInfoMonitor reports device and process changes, and each report is handed to the UI
 * thread. There, device changes refresh the combo, and process lists reach the table only when
 * they belong to the selected device. Key presses on most controls share one Enter/Escape handler
 * and are forwarded to the filter, and focus leaving the dialog cancels it.
 */
package com.android.tools.asfp.debug.attach

import com.android.ddmlib.AndroidDebugBridge
import com.android.tools.asfp.debug.attach.SystemProcessChooserModel.Companion.setIfDifferent
import com.android.tools.asfp.process.ProcessInfoMonitor
import com.android.tools.asfp.process.ProcessInfoMonitor.ProcessChange
import com.android.tools.asfp.process.impl.getProcessClientFromProcessInfo
import com.android.tools.asfp.ui.onFocusLost
import com.android.tools.asfp.ui.onKeyPressed
import com.android.tools.asfp.ui.onMouseClicked
import com.android.tools.idea.ddms.DeviceNameProperties
import com.android.tools.idea.ddms.DeviceNamePropertiesFetcher
import com.android.tools.idea.execution.common.debug.AndroidDebugger
import com.android.tools.idea.execution.common.debug.RunConfigurationWithDebugger
import com.android.tools.idea.execution.common.debug.utils.AndroidConnectDebugger
import com.google.common.util.concurrent.FutureCallback
import com.intellij.execution.RunManager
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.CheckBox
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.ui.UIUtil
import icons.StudioIcons
import org.jetbrains.android.sdk.AndroidSdkUtils
import java.awt.Component
import java.awt.Dimension
import java.awt.event.FocusEvent
import java.awt.event.KeyEvent
import java.util.concurrent.CancellationException
import javax.swing.JButton
import javax.swing.SwingUtilities

/**
 * Dialog for attaching an Android debugger to a process on a connected device.
 */
class SystemProcessChooserView(
    val project: Project
) : DialogWrapper(project, null, true, IdeModalityType.MODELESS) {
    /**
     * Looked up from the Logger registry on every access rather than stored in a field.
     */
    private val log: Logger
        get() = Logger.getInstance(DeviceComboView::class.java)

    private val properties = PropertiesComponent.getInstance(project)

    /**
     * The fetcher is bound to the dialog's disposable and is passed to the device combo view, so
     * cancelled fetches are routine and are filtered out in onFailure.
     */
    private val deviceNamePropertiesFetcher =
        DeviceNamePropertiesFetcher(disposable, object : FutureCallback<DeviceNameProperties> {
            override fun onSuccess(result: DeviceNameProperties?) {
                // Nothing to do when the properties are updated.
            }

            override fun onFailure(t: Throwable) {
                // Cancellation is expected and not logged.
                if (t is CancellationException) {
                    return
                }

                // Other failures are only logged, and the dialog carries on without the fetched
                // properties.
                log.warn("Failed to fetch properties: $t")
            }
        })

    /**
     * Loaded here, during field initialisation, so that the filter model below starts from the
     * persisted filter text.
     */
    private val model = SystemProcessChooserModel().apply {
        load(properties)
    }
    private val processMonitor: ProcessInfoMonitor

    /**
     * Seeded once from model.filterText as it stands at construction.
     */
    private val filterModel = FilterModel(model.filterText)
    private val filterText = FilterView(filterModel)
    private val deviceCombo =
        DeviceComboView(deviceNamePropertiesFetcher, DeviceComboModel.createDeviceComboModel(model))
    private val processTable = ProcessTableView(ProcessTableModel.createProcessTableModel(model))
    /**
     * The default of true is replaced in createCenterPanel by the state stored in the model.
     */
    private val showSystemProcesses = CheckBox("Show system processes", true)
    private val attachJavaCheckbox = CheckBox("Java debugger", true)
    private val attachNativeCheckbox = CheckBox("Native debugger", true)
    private val attachButton = JButton("Attach")
    /**
     * Assigned in init. If no bridge is available, construction fails with an error.
     */
    private val debugBridge: AndroidDebugBridge

    init {
        debugBridge = AndroidSdkUtils.getDebugBridge(project)
                ?: error("Couldn't get debug bridge")

        title = "Attach Android Debugger To"

        // DialogWrapper.init() builds the content through createCenterPanel, where the checkboxes
        // copy their initial state from the model.
        init()
        model.load(properties)
        // Fills the combo with the devices the bridge already knows, before the monitor starts
        // reporting changes.
        updateDeviceCombo()

        // Created last, so its callbacks find the combo and table already built. It is registered
        // against the dialog's disposable.
        processMonitor = ProcessInfoMonitor.create(disposable, debugBridge, project) { queueProcessTableUpdate(it) }
    }

    override fun createCenterPanel(): DialogPanel {
        return panel {
            row {
                // Keys typed while the combo has focus also reach the filter field.
                deviceCombo.onKeyPressed(::dispatchProcessFilterKeyPress)
                deviceCombo.onFocusLost(::closeDialogOnLostFocus)
                cell(deviceCombo)
                    .align(AlignX.FILL)
            }

            row {
                // A double-click on a row goes through the same doOKAction path as the Attach
                // button.
                processTable.onMouseClicked { event ->
                    if (event.clickCount == 2) {
                        doOKAction()
                    }
                }

                processTable.onKeyPressed(::dispatchProcessFilterKeyPress)
                processTable.onFocusLost(::closeDialogOnLostFocus)
                scrollCell(processTable)
                    // Size the enclosing scroll pane.
                    .align(Align.FILL)
                    .component.parent.preferredSize = Dimension(700, 150)
            }.resizableRow()

            row {
                // The filter field receives typed keys directly, so it gets only the Enter/Escape
                // handling and no forwarding.
                filterText.field.onKeyPressed(::dispatchEnterEscapeKeys)
                filterText.field.onFocusLost(::closeDialogOnLostFocus)
                cell(filterText)
                    .align(AlignX.FILL)
            }

            row {
                // Each checkbox mirrors its state into the model and is
                // enabled according to the model.
                attachJavaCheckbox.addItemListener { setIfDifferent(model.attachJavaChecked, attachJavaCheckbox.isSelected) }
                // The listener is attached before the initial state is set. Any event this
                // assignment fires goes through setIfDifferent, which skips the write when the
                // value already matches.
                attachJavaCheckbox.isSelected = model.attachJavaChecked.get()
                attachJavaCheckbox.onKeyPressed(::dispatchProcessFilterKeyPress)
                attachJavaCheckbox.onFocusLost(::closeDialogOnLostFocus)
                cell(attachJavaCheckbox).enabledIf(model.attachJavaEnabled)

                attachNativeCheckbox.addItemListener { setIfDifferent(model.attachNativeChecked, attachNativeCheckbox.isSelected) }
                attachNativeCheckbox.isSelected = model.attachNativeChecked.get()
                attachNativeCheckbox.onKeyPressed(::dispatchProcessFilterKeyPress)
                attachNativeCheckbox.onFocusLost(::closeDialogOnLostFocus)
                cell(attachNativeCheckbox).enabledIf(model.attachNativeEnabled)

                showSystemProcesses.addItemListener { setIfDifferent(model.showSystemProcesses, showSystemProcesses.isSelected) }
                showSystemProcesses.isSelected = model.showSystemProcesses.get()
                showSystemProcesses.onKeyPressed(::dispatchProcessFilterKeyPress)
                showSystemProcesses.onFocusLost(::closeDialogOnLostFocus)
                cell(showSystemProcesses).enabledIf(model.showSystemProcessesEnabled)

                // A click goes through doOKAction, which checks whether the button is enabled
                // before attaching.
                attachButton.addActionListener { doOKAction() }
                attachButton.onFocusLost(::closeDialogOnLostFocus)
                cell(attachButton)
                    .enabledIf(model.attachButtonEnabled)
                    .align(AlignX.RIGHT)
            }

            row {
                icon(StudioIcons.Common.WARNING)
                text("Java debugging is not available for this application because there's no JDWP. <a href=\"https://source.android.com/docs/core/runtime/configure#jdwp_options\">Learn how to enable it</a>")
            }.visibleIf(model.warnJavaProcessWithNoJdwp)

            row {
                icon(StudioIcons.Common.WARNING)
                text("Native debugging is not available because the device is not rooted. Use 'adb root' to enable it.")
            }.visibleIf(model.warnNativeDebuggingDisabledDueToUnrootedDevice)

            row {
                icon(StudioIcons.Common.INFO)
                text("Java debugging is not available because the selected process isn't a Java process.")
            }.visibleIf(model.warnNotAJavaProcess)
        }.apply {
            // The panel itself also cancels the dialog when it loses focus to an outside
            // component.
            this.onFocusLost(::closeDialogOnLostFocus)
        }
    }

    /**
     * Escape cancels the dialog. Enter attaches when the button is enabled. Otherwise Enter
     * selects the first row of the table, and with zero rows it does nothing.
     */
    private fun dispatchEnterEscapeKeys(event: KeyEvent) {
        if (event.keyCode == KeyEvent.VK_ESCAPE) {
            doCancelAction()
        }

        if (event.keyCode == KeyEvent.VK_ENTER) {
            if (attachButton.isEnabled) {
                doOKAction()
            } else if (processTable.model.rowCount > 0) {
                processTable.selectedProcess = processTable.model.getProcessAt(0)
            }
        }
    }

    /**
     * Enter/Escape handling runs first, then the same event is forwarded, so typing while the
     * table has focus still edits the filter.
     */
    private fun dispatchProcessFilterKeyPress(event: KeyEvent) {
        dispatchEnterEscapeKeys(event)

        // Forward key events to the filterText component.
        // This helps with use cases where a user is typing a filter
        // while the table of processes has focus.
        filterText.handleForwardedKeys(event)
    }

    /**
     * Moving focus between controls inside contentPanel keeps the dialog open, and only focus
     * going to a component outside it cancels. AWT reports a null opposite component when focus
     * moves to another application, and that case is ignored.
     */
    private fun closeDialogOnLostFocus(event: FocusEvent) {
        val component: Component? = event.oppositeComponent

        if (component == null) {
            // The opposite component may be null.
            return
        }

        if (!SwingUtilities.isDescendingFrom(component, contentPanel)) {
            doCancelAction()
        }
    }

    override fun doOKAction() {
        super.doOKAction()

        // When the button is disabled, nothing is saved and no debugger is attached.
        if (!attachButton.isEnabled) {
            return
        }

        model.save(properties)

        // Maps the two flags to a debugger id. For example, wantJavaDebugger=false with
        // wantNativeDebugger=true gives "Native", and both true gives "Auto". When neither is
        // wanted, this throws.
        val chosenDebugger = when {
            model.wantJavaDebugger && model.wantNativeDebugger -> "Auto"
            !model.wantJavaDebugger && model.wantNativeDebugger -> "Native"
            model.wantJavaDebugger && !model.wantNativeDebugger -> "Java"
            else -> error("Should be unreachable")
        }
        // single throws if no registered debugger has this id, or if more than one does.
        val debugger = AndroidDebugger.EP_NAME.extensions.single { it.id == chosenDebugger }

        // Both the process and the device must already be selected in the model, and a null here
        // throws.
        val chosenProcess = model.selectedProcess.get() ?: error("Should exist")
        val chosenDevice = model.selectedDevice.get() ?: error("Should exist")
        val client = getProcessClientFromProcessInfo(chosenDevice, chosenProcess)

        // Attach on a pooled thread rather than the EDT.
        AppExecutorUtil.getAppExecutorService().execute {
            // The project's selected run configuration is passed only when it is a
            // RunConfigurationWithDebugger. Otherwise null is passed.
            AndroidConnectDebugger.closeOldSessionAndRun(
                project,
                debugger,
                client,
                RunManager.getInstance(project).selectedConfiguration?.configuration
                        as? RunConfigurationWithDebugger
            )
        }
    }

    override fun doCancelAction() {
        // Persist the dialog state before closing.
        model.save(properties)

        super.doCancelAction()
    }

    override fun createSouthPanel(): Nothing? {
        // Returns null to drop the default row of dialog buttons.
        return null
    }

    /**
     * Monitor callbacks may arrive off the EDT. invokeLaterIfNeeded runs the update at once when
     * already on the EDT and queues it otherwise. A device add or removal re-reads the bridge's
     * full device list and does not use the change's contents.
     */
    private fun queueProcessTableUpdate(change: ProcessChange) {
        when (change) {
            is ProcessChange.AddedDevice, is ProcessChange.DeletedDevice -> {
                UIUtil.invokeLaterIfNeeded { updateDeviceCombo() }
            }

            is ProcessChange.ProcessesChanged -> {
                UIUtil.invokeLaterIfNeeded { updateProcessTable(change) }
            }
        }
    }

    private fun updateDeviceCombo() {
        // Only devices whose properties are already set are listed, and the rest show up on a
        // later update.
        val devices = debugBridge.devices.filter { it.arePropertiesSet() }
        deviceCombo.model.setDevices(devices)

        if (devices.isEmpty()) {
            // With no devices there are no processes to show.
            setIfDifferent(model.allProcesses, emptyList())
        }
    }

    private fun updateProcessTable(change: ProcessChange.ProcessesChanged) {
        val devices = debugBridge.devices.filter { it.arePropertiesSet() }

        // Only the counts are compared. For example, if the combo holds one device and the bridge
        // reports two ready devices, the combo is refreshed before the selection is checked.
        if (devices.size > deviceCombo.model.size) {
            // The combo model is missing devices; refresh it with the current ones.
            deviceCombo.model.setDevices(devices)
        }

        // Changes that arrive with no device selected, or that belong to another device, are
        // dropped, so the table only ever shows the selected device's processes.
        val device = deviceCombo.model.selectedItem ?: return
        if (device != change.device) {
            return
        }

        processTable.setProcesses(change.processes)
    }

    override fun getDimensionServiceKey(): String {
        // This is the key under which the platform stores the dialog's size and position. It is
        // the class's simple name with "1" appended, which gives "SystemProcessChooserView1".
        return SystemProcessChooserView::class.java.simpleName + "1"
    }

    /**
     * The table gets focus first, so the user can arrow through processes or start typing a filter
     * right away.
     */
    override fun getPreferredFocusedComponent(): ProcessTableView {
        return processTable
    }

    override fun getHelpId(): String {
        return "org.jetbrains.android.studio/debug/index.html"
    }
}
