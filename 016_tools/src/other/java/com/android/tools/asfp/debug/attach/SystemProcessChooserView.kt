/*
 * Builds the Swing panel where the user picks a device and a process and attaches a Java, native
 * or automatic debugger to it. The shared model objects hold the state, and most controls take
 * their enabled or visible flags from properties on SystemProcessChooserModel. A
 * ProcessInfoMonitor reports device and process changes, and queueProcessTableUpdate moves each
 * one onto the UI thread to refresh the device combo or the process table. Chooser settings come
 * from the project's PropertiesComponent at construction and are written back on attach and on
 * dispose. The root and JDWP buttons run device commands on the IO dispatcher inside parentScope.
 */
package com.android.tools.asfp.debug.attach

import com.android.ddmlib.AndroidDebugBridge
import com.android.ddmlib.IDevice
import com.android.tools.asfp.console.toLogger
import com.android.tools.asfp.device.PropertySetter
import com.android.tools.asfp.device.Rooter
import com.android.tools.asfp.process.ProcessInfoMonitor
import com.android.tools.asfp.process.impl.MONITOR_JDWP_ENABLED
import com.android.tools.asfp.process.impl.name
import com.android.tools.asfp.process.impl.getProcessClientFromProcessInfo
import com.android.tools.asfp.ui.onKeyPressed
import com.android.tools.idea.ddms.DeviceNameProperties
import com.android.tools.idea.ddms.DeviceNamePropertiesFetcher
import com.android.tools.idea.execution.common.debug.AndroidDebugger
import com.android.tools.idea.execution.common.debug.RunConfigurationWithDebugger
import com.android.tools.idea.execution.common.debug.utils.AndroidConnectDebugger
import com.google.common.util.concurrent.FutureCallback
import com.intellij.execution.RunManager
import com.intellij.execution.ui.ConsoleView
import com.intellij.icons.AllIcons
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.util.bindVisible
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Disposer
import com.intellij.ui.JBSplitter
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.components.CheckBox
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.ui.AsyncProcessIcon
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import java.util.concurrent.CancellationException
import javax.swing.JButton
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Registered under parentDisposable, so disposing the parent calls dispose here and saves the
 * chooser settings. The monitor and the name fetcher are tied to parentDisposable directly, not to
 * this panel.
 */
internal class SystemProcessChooserView(
  val project: Project,
  private val serialNumberToDevice: (String) -> IDevice?,
  private val debugBridge: AndroidDebugBridge,
  private val propertySetter: PropertySetter,
  private val rooter: Rooter,
  private val parentScope: CoroutineScope,
  val model: SystemProcessChooserModel,
  private val filterModel: FilterModel,
  private val deviceModel: DeviceModel,
  private val processModel: ProcessModel,
  private val memoryRegionModel: MemoryRegionModel,
  private val console: ConsoleView,
  parentDisposable: Disposable
) : JPanel(), Disposable {
  private val log = console.toLogger()
  private val properties = PropertiesComponent.getInstance(this.project)
  /**
   * Successful fetches need no handling here. Cancellations are dropped quietly and any other
   * failure is logged as a warning to the console.
   */
  private val deviceNamePropertiesFetcher = DeviceNamePropertiesFetcher(parentDisposable, object : FutureCallback<DeviceNameProperties> {
    override fun onSuccess(result: DeviceNameProperties?) = Unit
    override fun onFailure(t: Throwable) {
      if (t !is CancellationException) {
        log.warn("Failed to fetch properties: $t")
      }
    }
  })

  private val filterText = FilterView(filterModel)
  private val deviceCombo = DeviceComboView(serialNumberToDevice, deviceNamePropertiesFetcher, deviceModel)
  private val processTable = ProcessTableView(processModel)
  private val showSystemProcesses = CheckBox("Show system processes", true)

  private val attachJavaCheckbox = CheckBox("Java debugger", true)
  private val attachNativeCheckbox = CheckBox("Native debugger", true)
  private val attachButton = JButton("Attach")
  private val rootButton = JButton("Root Device")
  private val jdwpButton = JButton("Enable JDWP")

  /**
   * Kotlin runs property initializers in declaration order, and createPanel reads the views and
   * buttons declared above. This line must stay after them, or those references would still be
   * null.
   */
  private val mainPanel = createPanel()
  private val processMonitor: ProcessInfoMonitor

  init {
    Disposer.register(parentDisposable, this)
    layout = BorderLayout()
    // Restores the persisted chooser settings; attach and dispose write them back with save.
    model.load(properties)
    this.add(mainPanel, BorderLayout.CENTER)

    // Fills the combo before the monitor starts, so it holds the bridge's current devices; with no
    // devices the process list is cleared.
    updateDeviceCombo()

    // Created last so its callback finds the panel fully built. Each ProcessChange goes through
    // queueProcessTableUpdate.
    processMonitor = ProcessInfoMonitor.create(
      parentDisposable,
      debugBridge,
      parentScope,
      this.project,
      log
    ) {
      queueProcessTableUpdate(it)
    }
  }

  private fun createPanel(): DialogPanel {
    return panel {
      val chooserModel = model
      // A null selection leaves the previous tooltip text in place.
      processModel.selectedProcess.afterChange { selectedProcess ->
        if (selectedProcess != null) {
          attachButton.toolTipText = "Attach to '${selectedProcess.name}'"
        }
      }

      row {
        // Combo showing available devices
        deviceCombo.apply {
          // Key presses on the combo go to the filter field, so the user can type a filter without
          // moving focus.
          onKeyPressed(::dispatchProcessFilterKeyPress)
          preferredSize = Dimension(400, preferredSize.height)
          cell(this).align(AlignX.LEFT)
        }

        // Process name filter
        filterText.apply {
          preferredSize = Dimension(350, preferredSize.height)
          cell(this).align(AlignX.LEFT)
        }

        // Whether to filter out system processes
        showSystemProcesses.apply {
          toolTipText = "Enable to show native processes in the process list"
          // The listener is attached before setSelected; if setSelected changes the box, the
          // listener just writes the model's own value back.
          addItemListener {
            processModel.showSystemProcesses.setIfDifferent(isSelected)
          }
          setSelected(processModel.showSystemProcesses.get())
          onKeyPressed(::dispatchProcessFilterKeyPress)
          cell(this)
            .enabledIf(this@SystemProcessChooserView.model.showSystemProcessesEnabled)
        }

        // Device Rooter UI
        rootButton.apply {
          toolTipText = "Run 'adb root' to allow attaching to native processes"
          addActionListener {
            // Needs a selected device: the !! throws when deviceModel has none.
            parentScope.launch(Dispatchers.IO) {
              // A cancelled job also cancels the parent scope
              try {
                rooter.root(deviceModel.selectedDevice.get()!!)
                // After rooting, asks the process model to bring the preferred process into view
                // again.
                processModel.makePreferredProcessVisible.setIfDifferent(true)
              } catch (e: CancellationException) {
                parentScope.cancel(e)
                // Rethrowing makes this coroutine end as cancelled rather than complete normally.
                throw e
              }
            }
          }
          cell(this).visibleIf(this@SystemProcessChooserView.model.showRootButton)
            .align(AlignX.LEFT)
        }
        // These status lines appear only while the matching model flags are true.
        text("<icon src=\"AllIcons.RunConfigurations.TestPassed\"/>&ensp;Device is rooted")
          .visibleIf(model.showRootedMessage)
          .align(AlignX.LEFT)
        text("<icon src=\"AllIcons.RunConfigurations.TestFailed\"/>&ensp;Adb root failed")
          .visibleIf(model.showAdbRootError)
          .align(AlignX.LEFT)

        // Device JDWP UI
        jdwpButton.apply {
          toolTipText = "Enable Java Debug Wire Protocol to allow debugging of Java processes that aren't\n marked as debuggable in their manifest. Requires reboot."
          addActionListener {
            parentScope.launch(Dispatchers.IO) {
              // A cancelled job also cancels the parent scope
              try {
                // Writes "1" to the MONITOR_JDWP_ENABLED property on the selected device; the
                // tooltip says a reboot is needed before it applies. The same non-null
                // precondition on the selected device holds here.
                propertySetter.setprop(deviceModel.selectedDevice.get()!!, MONITOR_JDWP_ENABLED.key, "1", true)
                processModel.makePreferredProcessVisible.setIfDifferent(true)
              } catch (e: CancellationException) {
                parentScope.cancel(e)
                throw e
              }
            }
          }
          cell(this).visibleIf(this@SystemProcessChooserView.model.showJdwpButton)
            .align(AlignX.LEFT)
        }
        text("<icon src=\"AllIcons.RunConfigurations.TestPassed\"/>&ensp;JDWP enabled")
          .visibleIf(model.showJdwpEnabled)
          .align(AlignX.LEFT)

        // The spinner and its label share one flag, so they always show and hide together.
        cell(AsyncProcessIcon("Device is booting")).visibleIf(chooserModel.showDeviceBooting)
        text("Device is booting").visibleIf(chooserModel.showDeviceBooting)
      }
      row {
        // The outer split places the process area beside the console, and a proportion of 1 gives
        // the process area the full width at first. The inner split gives the table 70% and the
        // memory region view 30%.
        val splitter = JBSplitter(false, 1f)
        val processSplitPanel = OnePixelSplitter(false, 0.7f)

        // Process table
        processTable.apply {
          addMouseListener(object : MouseListener {
            override fun mouseClicked(e: MouseEvent) {
              // A double-click uses the same guard as the Attach button, so it can't attach while
              // the button is disabled.
              if (e.clickCount == 2 && chooserModel.attachButtonEnabled.get()) {
                attach()
              }
            }

            override fun mousePressed(e: MouseEvent) = Unit
            override fun mouseReleased(e: MouseEvent) = Unit
            override fun mouseEntered(e: MouseEvent) = Unit
            override fun mouseExited(e: MouseEvent) = Unit
          })
        }
        // Scroll panes keep long process lists and memory maps scrollable inside their split
        // areas.
        processSplitPanel.firstComponent = JBScrollPane(processTable)

        // Memory Region Window
        processSplitPanel.secondComponent = JBScrollPane(
          MemoryRegionView(processModel.selectedProcess, deviceModel.isDeviceRooted, memoryRegionModel)
        ).bindVisible(chooserModel.showMemoryRegionWindow)

        splitter.firstComponent = processSplitPanel
        // The console passed in by the caller fills the second side of the outer splitter.
        splitter.secondComponent = console.component
        cell(splitter)
          .align(Align.FILL)
      }.resizableRow()

      // Attach buttons
      row {
        attachButton.apply {
          icon = AllIcons.Debugger.AttachToProcess
          addActionListener {
            // The button and a double-click in the table both lead to attach.
            attach()
          }
          cell(this)
            .enabledIf(this@SystemProcessChooserView.model.attachButtonEnabled)
            .align(AlignX.LEFT)
        }

        attachJavaCheckbox.apply {
          toolTipText = "Attach to process with Java debugger"
          addItemListener {
            chooserModel.attachJavaChecked.setIfDifferent(isSelected)
          }
          setSelected(chooserModel.attachJavaChecked.get())
          onKeyPressed(::dispatchProcessFilterKeyPress)
          cell(this)
            .visibleIf(this@SystemProcessChooserView.model.attachJavaEnabled)
            .align(AlignX.LEFT)
        }
        // Only one of these two Java notices is meant to appear at a time, driven by separate
        // model flags.
        text("<icon src=\"StudioIcons.Common.WARNING\"/>&ensp;Java debugging is not available, there's no JDWP." +
             " <a href=\"https://source.android.com/docs/core/runtime/configure#jdwp_options\">Learn how to enable it</a>")
          .visibleIf(model.warnJavaProcessWithNoJdwp)
          .align(AlignX.LEFT)
        text("<icon src=\"StudioIcons.Common.INFO\"/>&ensp;Java debugging unavailable, not a Java process.")
          .visibleIf(model.warnNotAJavaProcess)
          .align(AlignX.LEFT)

        attachNativeCheckbox.apply {
          toolTipText = "Attach to process with native debugger"
          addItemListener {
            chooserModel.attachNativeChecked.setIfDifferent(isSelected)
          }
          setSelected(chooserModel.attachNativeChecked.get())
          onKeyPressed(::dispatchProcessFilterKeyPress)
          cell(this)
            .visibleIf(this@SystemProcessChooserView.model.attachNativeEnabled)
            .align(AlignX.LEFT)
        }
        text("<icon src=\"StudioIcons.Common.WARNING\"/>&ensp;Native debugging unavailable, the device is not rooted.")
          .visibleIf(model.warnNativeDebuggingDisabledDueToUnrootedDevice)
          .align(AlignX.LEFT)
      }
    }
  }

  /**
   * Shared key handler for the combo and the checkboxes, which passes each KeyEvent on to
   * FilterView.handleForwardedKeys.
   */
  private fun dispatchProcessFilterKeyPress(ev: KeyEvent) {
    filterText.handleForwardedKeys(ev)
  }

  /**
   * Saves settings first, so the checkbox choices are kept even if the attach stops early. The
   * debugger id comes from the two flags: both set or neither set gives "Auto", native only gives
   * "Native", Java only gives "Java". For example, Java unchecked and native checked picks
   * "Native".
   */
  private fun attach() {
    model.save(properties)
    val chosenDebugger = if (model.wantJavaDebugger && model.wantNativeDebugger) {
      "Auto"
    } else if (!model.wantJavaDebugger && model.wantNativeDebugger) {
      "Native"
    } else if (model.wantJavaDebugger && !model.wantNativeDebugger) {
      "Java"
    } else {
      "Auto" // Neither selected: fall back to automatic selection
    }
    // single throws unless exactly one registered AndroidDebugger has that id.
    val debugger = AndroidDebugger.EP_NAME.extensions.single { it.id == chosenDebugger }
    // Both selections are expected because attaching is only offered when attachButtonEnabled is
    // true; a missing one raises IllegalStateException.
    val chosenProcess = processModel.selectedProcess.get() ?: throw IllegalStateException("Should exist")
    val chosenDeviceSerialNumber = deviceModel.selectedDevice.get() ?: throw IllegalStateException("Should exist")
    // If the serial no longer maps to a connected device, the attach is dropped without any
    // message.
    val chosenDevice: IDevice = serialNumberToDevice.invoke(chosenDeviceSerialNumber) ?: return // Device was disconnected
    val client = getProcessClientFromProcessInfo(chosenDevice, chosenProcess)
    // Starting the debug session runs on the application executor, off the thread that called
    // attach. The selected run configuration is used only if it is a RunConfigurationWithDebugger;
    // otherwise null is passed.
    AppExecutorUtil.getAppExecutorService().execute {
      val configuration = project.let { project ->
        RunManager.getInstance(project).selectedConfiguration?.configuration
      } as? RunConfigurationWithDebugger
      AndroidConnectDebugger.closeOldSessionAndRun(project, debugger, client, configuration)
    }
  }

  /**
   * Each ProcessChange is handled on the UI thread: device additions or removals rebuild the
   * combo, property changes go to deviceModel, and process lists go to updateProcessTable.
   */
  private fun queueProcessTableUpdate(change: ProcessInfoMonitor.ProcessChange) {
    UIUtil.invokeLaterIfNeeded {
      when (change) {
        is ProcessInfoMonitor.ProcessChange.AddedDevice,
        is ProcessInfoMonitor.ProcessChange.DeletedDevice -> {
          updateDeviceCombo()
        }

        is ProcessInfoMonitor.ProcessChange.ChangedDevice -> {
          deviceModel.deviceChanged(change.device, change.properties)
        }

        is ProcessInfoMonitor.ProcessChange.ProcessesChanged -> {
          updateProcessTable(change)
        }
      }
    }
  }

  /**
   * Reads serial numbers from the bridge. When none remain, allProcesses is emptied so the table
   * can't keep processes from a disconnected device.
   */
  private fun updateDeviceCombo() {
    val devices = debugBridge.devices.map { it.serialNumber }
    this.deviceCombo.model.setDevices(devices)

    if (devices.isEmpty()) {
      processModel.allProcesses.setIfDifferent(emptyList())
    }
  }

  private fun updateProcessTable(change: ProcessInfoMonitor.ProcessChange.ProcessesChanged) {
    // Some devices can appear twice, once directly and once with the hostname associated with it.
    // Duplicated serials mess up the selection in the deviceCombo, because you can end up with the device's
    // serial selecting the one that has a hostname assigned and vice versa. Here we count the number of
    // devices and if it increased by a delta, we update that too.
    val devices = debugBridge.devices.toList().map { it.serialNumber }
    // This path only grows the combo; removals arrive as DeletedDevice and go through
    // updateDeviceCombo. For example, a combo with 1 entry and a bridge reporting 2 serials gets
    // reset to those 2.
    if (devices.size > deviceCombo.model.size) {
      this.deviceCombo.model.setDevices(devices)
    }

    // We do this to keep the device in sync with changes from 'deviceCombo'
    // TODO: Maybe it's nicer if the table just gets updated with every change, and retains the old devices
    //       while hiding them (use setRowSorter/RowFilter). This way when debugging device(s) would disappear
    //       from the table, but when they reconnect their entries would re-appear.
    val selectedDevice = deviceCombo.model.selectedItem as String? ?: return
    // Lists for devices other than the combo's selection are dropped: with "A" selected, a change
    // for "B" leaves the table untouched.
    if (selectedDevice != change.device) {
      return
    }
    // The whole table is replaced with the selected device's latest process list.
    processTable.setProcesses(change.processes)
  }

  /**
   * Saving here keeps settings changed without attaching, such as checkbox toggles, when the panel
   * closes.
   */
  override fun dispose() {
    model.save(properties)
  }
}
