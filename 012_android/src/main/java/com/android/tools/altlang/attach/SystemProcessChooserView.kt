/*
 * Builds a Swing panel with the IntelliJ UI DSL in three rows. The top row has the device combo,
 * the filter field, the system-process toggle, and root and JDWP actions with their status texts.
 * The middle row is resizable and holds the process table, the memory-region view and the console.
 * The bottom row has the Attach button and the Java and native debugger checkboxes. Widgets push
 * user choices into the models, while visibility and enabled state follow flags on
 * SystemProcessChooserModel. Model state is loaded from the project's PropertiesComponent at
 * construction and saved again on attach and on dispose; attaching turns the selected device and
 * process into a ProcessAttachInfo for AttachDebuggerProvider.
 */
package com.android.tools.altlang.attach

import com.android.ddmlib.IDevice
import com.android.tools.altlang.attach.debug.AttachDebuggerProvider
import com.android.tools.altlang.attach.device.PropertySetter
import com.android.tools.altlang.attach.device.Rooter
import com.android.tools.altlang.attach.process.impl.MONITOR_JDWP_ENABLED
import com.android.tools.altlang.attach.process.impl.applicationPath
import com.android.tools.altlang.attach.process.impl.name
import com.android.tools.altlang.attach.process.impl.pid
import com.android.tools.idea.ddms.DeviceNameProperties
import com.android.tools.idea.ddms.DeviceNamePropertiesFetcher
import com.google.common.util.concurrent.FutureCallback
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
import com.intellij.util.ui.AsyncProcessIcon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import java.util.concurrent.CancellationException
import javax.swing.JButton
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu

/** Panel for choosing a device process and attaching debuggers to it. */
class SystemProcessChooserView(
  val project: Project,
  serialNumberToDevice: (String) -> IDevice?,
  private val propertySetter: PropertySetter,
  private val rooter: Rooter,
  private val parentScope: CoroutineScope,
  val model: SystemProcessChooserModel,
  filterModel: FilterModel,
  private val deviceModel: DeviceModel,
  private val processModel: ProcessModel,
  private val memoryRegionModel: MemoryRegionModel,
  private val console: ConsoleView,
  private val parentDisposable: Disposable,
) : JPanel(), Disposable {
  /**
   * Log output goes to the console, which is the second pane of the middle row, so warnings and
   * service messages show up in the panel itself.
   */
  private val log = console.toLogger()
  private val properties = PropertiesComponent.getInstance(project)
  private val deviceNamePropertiesFetcher =
    DeviceNamePropertiesFetcher(
      parentDisposable,
      object : FutureCallback<DeviceNameProperties> {
        // Nothing is done with a successful fetch here. Failures are logged as warnings, except
        // CancellationException, which is not logged at all.
        override fun onSuccess(result: DeviceNameProperties) {}

        override fun onFailure(t: Throwable) {
          if (t !is CancellationException) {
            log.warn("Failed to fetch properties: $t")
          }
        }
      },
    )
  /**
   * The service's linkResolver is shared by the process table and the memory region view.
   */
  private val attachService = AttachProcessService.getInstance(project)
  private val filterText: FilterView = FilterView(filterModel)
  private val deviceCombo =
    DeviceComboView(serialNumberToDevice, deviceNamePropertiesFetcher, deviceModel)
  private val processTable = ProcessTableView(processModel, attachService.linkResolver, parentScope)
  /**
   * The initial selected=true is replaced in createPanel by the value of
   * processModel.showSystemProcesses.
   */
  private val showSystemProcesses = CheckBox("Show system processes", selected = true)
  /**
   * Both debugger checkboxes start checked, but createPanel then sets them from
   * model.attachJavaChecked and model.attachNativeChecked.
   */
  private val attachJavaCheckbox = CheckBox("Java debugger", /* selected= */ true)
  private val attachNativeCheckbox = CheckBox("Native debugger", /* selected= */ true)
  /**
   * The button calls attach() directly. Its enabled state is bound to model.attachButtonEnabled in
   * the bottom row.
   */
  private val attachButton =
    JButton("Attach", AllIcons.Debugger.AttachToProcess).apply { addActionListener { attach() } }
  private val rootButton = JButton("Root Device")
  private val jdwpButton = JButton("Enable JDWP")
  /**
   * mainPanel is built during field initialization, so createPanel runs before the init block's
   * model.load call.
   */
  private val mainPanel = createPanel()

  init {
    // As a child of parentDisposable, this panel's dispose(), and with it model.save, runs when
    // the parent is disposed.
    Disposer.register(parentDisposable, this)
    layout = BorderLayout()
    // Restores model state from project-level properties; attach() and dispose() write it back to
    // the same store.
    model.load(properties)
    add(mainPanel, BorderLayout.CENTER)
    // Service messages that carry a throwable are logged as errors, all others as info. The
    // listener is tied to parentDisposable, not to this panel.
    attachService.addLogListener(this.parentDisposable) { m, t ->
      if (t != null) log.error(m, t) else log.info(m)
    }
    attachService.startMonitoring(deviceModel, processModel, this.parentDisposable, parentScope)
  }

  private fun createPanel(): DialogPanel =
    panel {
      // The tooltip changes only on a non-null selection, so clearing the selection leaves the
      // previous process name in it.
      processModel.selectedProcess.afterChange { process ->
        if (process != null) {
          attachButton.toolTipText = "Attach to '${process.name}'"
        }
      }

      row {
        cell(
            deviceCombo.apply {
              // Key presses while the combo has focus are passed to the filter field, so typing
              // still edits the filter.
              onKeyPressed(::dispatchProcessFilterKeyPress)
              preferredSize = Dimension(400, preferredSize.height)
            }
          )
          .align(AlignX.LEFT)
        cell(
            filterText.also {
              it.preferredSize = Dimension(350, it.preferredSize.height)
            }
          )
          .align(AlignX.LEFT)
        cell(
            showSystemProcesses.apply {
              toolTipText = "Enable to show native processes in the process list"
              // The listener is added before the initial isSelected assignment. Swing fires item
              // events only on an actual state change, so that assignment writes back to the model
              // only if it flips the box.
              addItemListener { processModel.showSystemProcesses setIfDifferent isSelected }
              isSelected = processModel.showSystemProcesses.get()
              onKeyPressed(::dispatchProcessFilterKeyPress)
            }
          )
          .enabledIf(model.showSystemProcessesEnabled)
        val rootMessage = "Run 'adb root' to allow attaching to native processes"
        cell(
            rootButton.apply {
              toolTipText = rootMessage
              addActionListener {
                // Rooting runs on the IO dispatcher in parentScope. The !! throws if no device is
                // selected at click time. Afterwards makePreferredProcessVisible is set to true.
                parentScope.launchCancellable(Dispatchers.IO) {
                  rooter.root(deviceModel.selectedDevice.get()!!)
                  processModel.makePreferredProcessVisible setIfDifferent true
                }
              }
            }
          )
          .visibleIf(model.showRootButton)
          .align(AlignX.LEFT)
        // These status texts are DSL HTML with an embedded icon tag, and each is shown or hidden
        // by its own model flag.
        text(
            "<icon src=\"AllIcons.RunConfigurations.TestPassed\"/>&ensp;" +
              "Device is rooted"
          )
          .visibleIf(model.showRootedMessage)
          .align(AlignX.LEFT)
        text(
            "<icon src=\"AllIcons.RunConfigurations.TestFailed\"/>&ensp;" +
              "Adb root failed"
          )
          .visibleIf(model.showAdbRootError)
          .align(AlignX.LEFT)
        val enableJdwpMessage =
          "Enable Java Debug Wire Protocol to allow debugging of Java processes that aren't\n" +
            " marked as debuggable in their manifest. Requires reboot."
        cell(
            jdwpButton.apply {
              toolTipText = enableJdwpMessage
              addActionListener {
                parentScope.launchCancellable(Dispatchers.IO) {
                  // Sets the property named by MONITOR_JDWP_ENABLED.key to "1" on the selected
                  // device, off the UI thread. The tooltip warns that a reboot is needed.
                  propertySetter.setprop(
                    deviceModel.selectedDevice.get()!!,
                    MONITOR_JDWP_ENABLED.key,
                    "1",
                    true,
                  )
                  processModel.makePreferredProcessVisible setIfDifferent true
                }
              }
            }
          )
          .visibleIf(model.showJdwpButton)
          .align(AlignX.LEFT)
        // The "JDWP enabled" label carries a right-click popup menu that reverts the setting.
        text(
            "<icon src=\"AllIcons.RunConfigurations.TestPassed\"/>&ensp;" + "JDWP enabled"
          )
          .visibleIf(model.showJdwpEnabled)
          .align(AlignX.LEFT)
          .applyToComponent {
            // Context menu offering to turn JDWP off again
            componentPopupMenu =
              JPopupMenu().apply {
                add(
                  JMenuItem("Disable JDWP").apply {
                    toolTipText = "Disable JDWP and reboot device"
                    addActionListener {
                      parentScope.launchCancellable(Dispatchers.IO) {
                        // Same call as the enable path, but it writes "0" instead of "1".
                        propertySetter.setprop(
                          deviceModel.selectedDevice.get()!!,
                          MONITOR_JDWP_ENABLED.key,
                          "0",
                          true,
                        )
                        processModel.makePreferredProcessVisible setIfDifferent true
                      }
                    }
                  }
                )
              }
          }
        // The spinner and its caption share the showDeviceBooting flag, so they appear and
        // disappear together.
        cell(AsyncProcessIcon("Device is booting")).visibleIf(model.showDeviceBooting)
        text("Device is booting").visibleIf(model.showDeviceBooting)
      }
      row {
        cell(
            JBSplitter(false, 1f).also {
              it.setFirstComponent(
                OnePixelSplitter(false, 0.7f).also {
                  processTable.addMouseListener(
                    object : MouseListener {
                      override fun mousePressed(e: MouseEvent) {}

                      override fun mouseReleased(e: MouseEvent) {}

                      override fun mouseEntered(e: MouseEvent) {}

                      override fun mouseExited(e: MouseEvent) {}

                      // A double click attaches only when model.attachButtonEnabled is true, so it
                      // obeys the same gate as the Attach button.
                      override fun mouseClicked(e: MouseEvent) {
                        // Double click
                        if (e.clickCount == 2 && model.attachButtonEnabled.get()) {
                          attach()
                        }
                      }
                    }
                  )
                  it.setFirstComponent(JBScrollPane(processTable))
                  it.setSecondComponent(
                    JBScrollPane(
                        MemoryRegionView(
                          processModel.selectedProcess,
                          deviceModel.isDeviceRooted,
                          memoryRegionModel,
                          parentDisposable,
                          attachService.linkResolver,
                          parentScope,
                        )
                      )
                      .bindVisible(model.showMemoryRegionWindow)
                  )
                }
              )
              it.setSecondComponent(console.component)
            }
          )
          .align(Align.FILL)
      }
        .resizableRow()
      row {
        cell(attachButton).enabledIf(model.attachButtonEnabled).align(AlignX.LEFT)
        cell(
            attachJavaCheckbox.apply {
              toolTipText = "Attach to process with Java debugger"
              // Inside apply on a checkbox, a bare "model" would resolve to the button's own
              // ButtonModel. The this@ label makes it reach the chooser model instead.
              addItemListener { this@SystemProcessChooserView.model.attachJavaChecked setIfDifferent isSelected }
              isSelected = this@SystemProcessChooserView.model.attachJavaChecked.get()
              onKeyPressed(::dispatchProcessFilterKeyPress)
            }
          )
          .visibleIf(model.attachJavaEnabled)
          .align(AlignX.LEFT)
        val jdwpHelp =
          "https://source.android.com/docs/core/runtime/configure#jdwp_options"
        // Shown when the selected process is flagged as Java without JDWP. The link points to
        // platform docs on JDWP options.
        text(
            "<icon src=\"StudioIcons.Common.WARNING\"/>&ensp;" +
              "Java debugging is not available, there's no JDWP. <a href=\"${jdwpHelp}\">Learn how to enable it</a>"
          )
          .visibleIf(model.warnJavaProcessWithNoJdwp)
          .align(AlignX.LEFT)
        text(
            "<icon src=\"StudioIcons.Common.INFO\"/>&ensp;" +
              "Java debugging unavailable, not a Java process."
          )
          .visibleIf(model.warnNotAJavaProcess)
          .align(AlignX.LEFT)
        cell(
            attachNativeCheckbox.apply {
              toolTipText = "Attach to process with native debugger"
              addItemListener { this@SystemProcessChooserView.model.attachNativeChecked setIfDifferent isSelected }
              isSelected = this@SystemProcessChooserView.model.attachNativeChecked.get()
              onKeyPressed(::dispatchProcessFilterKeyPress)
            }
          )
          .visibleIf(model.attachNativeEnabled)
          .align(AlignX.LEFT)
        text(
            "<icon src=\"StudioIcons.Common.WARNING\"/>&ensp;" +
              "Native debugging unavailable, the device is not rooted."
          )
          .visibleIf(model.warnNativeDebuggingDisabledDueToUnrootedDevice)
          .align(AlignX.LEFT)
        text(
            "<icon src=\"StudioIcons.Common.INFO\"/>&ensp;" +
              "Native debugging unavailable, native debugger is already attached."
          )
          .visibleIf(model.warnNativeDebuggerAlreadyAttached)
          .align(AlignX.LEFT)
      }
    }

  /**
   * Forwards key events from the device combo and the checkboxes to the filter field.
   */
  private fun dispatchProcessFilterKeyPress(event: KeyEvent) {
    filterText.handleForwardedKeys(event)
  }

  /**
   * Saves the model before anything else, so the checkbox choices persist even if there is no
   * device. A missing process throws IllegalStateException. Both callers, the button and a double
   * click, are gated by attachButtonEnabled. A missing device returns silently after the save.
   */
  private fun attach() {
    model.save(properties)
    val chosenProcess = processModel.selectedProcess.get() ?: throw IllegalStateException("Should exist")
    val deviceSerialNumber = deviceModel.selectedDevice.get() ?: return
    // The executable comes from ProcessModel.executablePathOrName, and the Java and native flags
    // come from the model's getWantJavaDebugger and getWantNativeDebugger.
    AttachDebuggerProvider.getInstance(project)
      .attachToProcess(
        ProcessAttachInfo(
          deviceSerialNumber,
          chosenProcess.pid,
          chosenProcess.name,
          ProcessModel.executablePathOrName(chosenProcess),
          chosenProcess.applicationPath,
          model.getWantJavaDebugger(),
          model.getWantNativeDebugger(),
        )
      )
  }

  /**
   * Disposal only persists model state. The listeners and monitoring started in init are tied to
   * parentDisposable, not to this panel.
   */
  override fun dispose() {
    model.save(properties)
  }
}
