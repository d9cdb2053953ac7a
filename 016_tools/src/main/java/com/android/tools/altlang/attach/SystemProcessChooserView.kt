/*
 * Builds the Swing panel where a user picks a device and a process and attaches a debugger, with
 * extra controls to root the device and to turn JDWP on or off. Most widgets are tied to
 * observable properties: checkboxes write their state into the models, and enabledIf, visibleIf
 * and bindVisible read flags back, so the models decide what is shown. Device actions run on the
 * IO dispatcher in the parent scope, then ask the process model to bring the preferred process
 * back into view. The chooser model is loaded from project-level properties when the view is
 * built, and saved on every attach and on dispose.
 */
package com.android.tools.altlang.attach

import com.android.ddmlib.IDevice
import com.android.tools.altlang.attach.debug.DebuggerAssigner
import com.android.tools.altlang.attach.device.PropertySetter
import com.android.tools.altlang.attach.device.Rooter
import com.android.tools.altlang.attach.process.impl.MONITOR_JDWP_ENABLED
import com.android.tools.altlang.attach.process.impl.name
import com.android.tools.altlang.attach.process.impl.pid
import com.android.tools.idea.ddms.DeviceNameProperties
import com.android.tools.idea.ddms.DeviceNamePropertiesFetcher
import com.google.common.util.concurrent.FutureCallback
import com.intellij.execution.ui.ConsoleView
import com.intellij.icons.AllIcons
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.observable.util.bindVisible
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.JBSplitter
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.components.CheckBox
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.AsyncProcessIcon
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Disposable so that the parent's disposal reaches dispose and persists the chooser model; the
 * other models are shared with the embedded views.
 */
internal class SystemProcessChooserView(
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
  parentDisposable: Disposable
) : JPanel(), Disposable {
  private val log = toLogger(console)
  private val properties = PropertiesComponent.getInstance(project)

  /**
   * Successful fetches need no handling here; failures are logged as warnings, except
   * cancellations, which stay silent.
   */
  private val deviceNamePropertiesFetcher = DeviceNamePropertiesFetcher(parentDisposable, object : FutureCallback<DeviceNameProperties> {
    override fun onSuccess(result: DeviceNameProperties) { }
    override fun onFailure(t: Throwable) {
      if (t !is CancellationException) {
        log.warn("Failed to fetch properties: $t")
      }
    }
  })

  private val filterText = FilterView(filterModel)
  private val deviceCombo = DeviceComboView(serialNumberToDevice, deviceNamePropertiesFetcher, deviceModel)
  private val processTable = ProcessTableView(processModel)
  /**
   * These initial checked states are overwritten in createPanel from the corresponding model
   * values.
   */
  private val showSystemProcesses = CheckBox("Show system processes", true)
  private val attachJavaCheckbox = CheckBox("Java debugger", true)
  private val attachNativeCheckbox = CheckBox("Native debugger", true)
  /**
   * The split button calls attach with whichever debugger id the user picks from it.
   */
  private val attachButton = AttachSplitButton("Attach", AllIcons.Debugger.AttachToProcess) { debuggerId -> attach(debuggerId) }
  private val rootButton = JButton("Root Device")
  private val jdwpButton = JButton("Enable JDWP")
  /**
   * Must stay after every widget field, because property initializers run in declaration order and
   * createPanel reads those fields.
   */
  private val mainPanel = createPanel()

  init {
    // Ties this view's lifetime to the parent, so dispose runs, and saves the model, when the
    // parent is disposed.
    Disposer.register(parentDisposable, this)
    layout = BorderLayout()
    model.load(properties)
    add(mainPanel, BorderLayout.CENTER)

    // The cast throws ClassCastException if the project's service is another implementation.
    val processService = AttachProcessService.getInstance(project) as AttachProcessServiceImpl
    // Service messages go to the console log, as errors when they carry a throwable, until the
    // view's parent is disposed.
    processService.addLogListener(parentDisposable) { m, t ->
      if (t != null) {
        log.error(m, t)
      } else {
        log.info(m)
      }
    }

    // Gives the button its candidate list before any of the listeners below fire.
    updateAttachButton()

    // Any change to the four Java/native flags recomputes the debugger candidates and the button's
    // selection.
    model.attachJavaChecked.afterChange { updateAttachButton() }
    model.attachNativeChecked.afterChange { updateAttachButton() }
    model.attachJavaEnabled.afterChange { updateAttachButton() }
    model.attachNativeEnabled.afterChange { updateAttachButton() }
  }

  private fun createPanel() =
    panel {
      val localModel = model

      // A null selection leaves the tooltip naming the last selected process.
      processModel.selectedProcess.afterChange { process ->
        if (process != null) attachButton.toolTipText = "Attach to '${process.name}'"
      }

      row {
        deviceCombo.apply {
          // Keys pressed while the combo has focus are passed to the filter field, so typing
          // filters the process list without moving focus.
          onKeyPressed(this, ::dispatchProcessFilterKeyPress)
          preferredSize = Dimension(400, preferredSize.height)
        }.also {
          cell(deviceCombo).align(AlignX.LEFT)
        }
        filterText.apply {
          preferredSize = Dimension(350, preferredSize.height)
        }.also {
          cell(filterText).align(AlignX.LEFT)
        }
        showSystemProcesses.apply {
          toolTipText = "Enable to show native processes in the process list"
          // The listener is added before isSelected is set from the model, so that assignment
          // fires it; setIfDifferent makes the echo a no-op.
          addItemListener { processModel.showSystemProcesses.setIfDifferent(isSelected) }
          isSelected = processModel.showSystemProcesses.get()
          onKeyPressed(this, ::dispatchProcessFilterKeyPress)
        }.also {
          cell(it).enabledIf(model.showSystemProcessesEnabled)
        }
        rootButton.apply {
          toolTipText = "Run 'adb root' to allow attaching to native processes"
          addActionListener {
            // Runs on Dispatchers.IO to keep the adb call off the UI thread; the !! throws if no
            // device is selected.
            parentScope.launch(Dispatchers.IO) {
              // A cancelled job also cancels the parent scope.
              try {
                rooter.root(deviceModel.selectedDevice.get()!!)
                // After rooting, asks the process model to show the preferred process again.
                processModel.makePreferredProcessVisible.setIfDifferent(true)
              } catch (e: CancellationException) {
                parentScope.cancel(e)
                // Rethrown so the launched job itself ends as cancelled.
                throw e
              }
            }
          }
        }.also {
          cell(it).visibleIf(model.showRootButton).align(AlignX.LEFT)
        }
        text("<icon src=\"AllIcons.RunConfigurations.TestPassed\"/>&ensp;Device is rooted")
          .visibleIf(model.showRootedMessage).align(AlignX.LEFT)
        text("<icon src=\"AllIcons.RunConfigurations.TestFailed\"/>&ensp;Adb root failed")
          .visibleIf(model.showAdbRootError).align(AlignX.LEFT)
        jdwpButton.apply {
          toolTipText = "Enable Java Debug Wire Protocol to allow debugging of Java processes that aren't\n" +
                        " marked as debuggable in their manifest. Requires reboot."
          addActionListener {
            parentScope.launch(Dispatchers.IO) {
              try {
                // Writes "1" to the JDWP monitor property on the selected device; the same
                // cancellation handling as the root button follows.
                propertySetter.setprop(deviceModel.selectedDevice.get()!!, MONITOR_JDWP_ENABLED.key, "1", true)
                processModel.makePreferredProcessVisible.setIfDifferent(true)
              } catch (e: CancellationException) {
                parentScope.cancel(e)
                throw e
              }
            }
          }
        }.also {
          cell(it).visibleIf(model.showJdwpButton).align(AlignX.LEFT)
        }
        text("<icon src=\"AllIcons.RunConfigurations.TestPassed\"/>&ensp;JDWP enabled")
          .visibleIf(model.showJdwpEnabled).align(AlignX.LEFT).applyToComponent {
            // Disabling JDWP is reachable only through the context menu of the "JDWP enabled"
            // label.
            componentPopupMenu = JPopupMenu().also { menu ->
              menu.add(JMenuItem("Disable JDWP").apply {
                toolTipText = "Disable JDWP and reboot device"
                addActionListener {
                  parentScope.launch(Dispatchers.IO) {
                    try {
                      // Same call as the enable button but writes "0".
                      propertySetter.setprop(deviceModel.selectedDevice.get()!!, MONITOR_JDWP_ENABLED.key, "0", true)
                      processModel.makePreferredProcessVisible.setIfDifferent(true)
                    } catch (e: CancellationException) {
                      parentScope.cancel(e)
                      throw e
                    }
                  }
                }
              })
            }
          }
        // Spinner and label share one flag, so they always appear together.
        cell(AsyncProcessIcon("Device is booting")).visibleIf(localModel.showDeviceBooting)
        text("Device is booting").visibleIf(localModel.showDeviceBooting)
      }
      row {

        // Process list and memory regions on the left, console on the right.
        val verticalSplitPane = JBSplitter(false, 1.0f)

        // The process table gets 70% of the width and the memory regions 30%, e.g. 700 and 300
        // pixels of 1000.
        val horizontalSplitPane = OnePixelSplitter(false, 0.7f)

        processTable.apply {
          addMouseListener(object : MouseListener {
            override fun mouseClicked(e: MouseEvent) {
              // Double-click takes the same path as the button, using the currently selected
              // debugger id, and is ignored while the button is disabled.
              if (e.clickCount == 2 && localModel.attachButtonEnabled.get()) {
                attach(localModel.selectedDebuggerId.get())
              }
            }
            override fun mousePressed(e: MouseEvent) { }
            override fun mouseReleased(e: MouseEvent) { }
            override fun mouseEntered(e: MouseEvent) { }
            override fun mouseExited(e: MouseEvent) { }
          })
        }.also {
          horizontalSplitPane.firstComponent = JBScrollPane(it)
        }
        MemoryRegionView(processModel.selectedProcess, deviceModel.isDeviceRooted, memoryRegionModel).also {
          // Only the memory region pane hides, through showMemoryRegionWindow; the table keeps its
          // side of the splitter.
          horizontalSplitPane.secondComponent = JBScrollPane(it).bindVisible(localModel.showMemoryRegionWindow)
        }

        verticalSplitPane.firstComponent = horizontalSplitPane
        verticalSplitPane.secondComponent = console.component

        // Together with resizableRow, this row takes all extra vertical space while the toolbar
        // rows keep their height.
        cell(verticalSplitPane).align(Align.FILL)
      }.resizableRow()

      row {
        attachButton
          .also { cell(it).enabledIf(model.attachButtonEnabled).align(AlignX.LEFT) }
        attachJavaCheckbox.apply {
          toolTipText = "Attach to process with Java debugger"
          addItemListener { localModel.attachJavaChecked.setIfDifferent(isSelected) }
          // Fires the listener just added, which setIfDifferent turns into a no-op when the values
          // already match.
          isSelected = localModel.attachJavaChecked.get()
          onKeyPressed(this, ::dispatchProcessFilterKeyPress)
        }.also {
          cell(it).visibleIf(model.attachJavaEnabled).align(AlignX.LEFT)
        }
        text("<icon src=\"StudioIcons.Common.WARNING\"/>&ensp;" +
             "Java debugging is not available, there's no JDWP. " +
             "<a href=\"https://source.android.com/docs/core/runtime/configure#jdwp_options\">Learn how to enable it</a>")
          .visibleIf(model.warnJavaProcessWithNoJdwp).align(AlignX.LEFT)
        text("<icon src=\"StudioIcons.Common.INFO\"/>&ensp;Java debugging unavailable, not a Java process.")
          .visibleIf(model.warnNotAJavaProcess).align(AlignX.LEFT)
        attachNativeCheckbox.apply {
          toolTipText = "Attach to process with native debugger"
          addItemListener { localModel.attachNativeChecked.setIfDifferent(isSelected) }
          // Same pattern as the Java checkbox: listener first, then state taken from the model.
          isSelected = localModel.attachNativeChecked.get()
          onKeyPressed(this, ::dispatchProcessFilterKeyPress)
        }.also {
          cell(it).visibleIf(model.attachNativeEnabled).align(AlignX.LEFT)
        }
        text("<icon src=\"StudioIcons.Common.WARNING\"/>&ensp;Native debugging unavailable, the device is not rooted.")
          .visibleIf(model.warnNativeDebuggingDisabledDueToUnrootedDevice).align(AlignX.LEFT)
      }
    }

  /**
   * Used as the key handler on the combo and checkboxes so that typed keys reach the filter.
   */
  private fun dispatchProcessFilterKeyPress(event: KeyEvent) = filterText.handleForwardedKeys(event)

  /**
   * Keeps the current debugger id while it is still a candidate, else takes the first candidate,
   * else "Auto". With candidates [A, B]: current B stays B, current C becomes A; with no
   * candidates, "Auto".
   */
  private fun updateAttachButton() {
    val candidates = DebuggerAssigner.debuggerCandidates(project, model.wantJavaDebugger, model.wantNativeDebugger)
    val current = model.selectedDebuggerId.get()
    val chosen = if (current in candidates) current
                 else candidates.firstOrNull() ?: "Auto"
    model.selectedDebuggerId.setIfDifferent(chosen)

    // The button shows the same id that was written into the model.
    attachButton.setCandidates(candidates, chosen)
  }

  /**
   * Dispatch to the appropriate debugger engine to attach to the selected
   * device and process, using the debugger engine identified by [debuggerId].
   */
  private fun attach(debuggerId: String) {
    // Saved first, so the user's choices persist even when no provider is found.
    model.save(properties)
    // A missing process throws IllegalStateException with "Should exist", while a missing device
    // makes attach return silently.
    val process = checkNotNull(processModel.selectedProcess.get()) { "Should exist" }
    val device = deviceModel.selectedDevice.get() ?: return
    val debuggerService = AttachDebuggerProvider.getProvider(project)
    if (debuggerService != null) {
      // Bundles device, pid, process name and debugger id for the provider to perform the attach.
      debuggerService.attachToProcess(ProcessAttachInfo(device, process.pid, process.name, debuggerId))
    } else {
      // Goes to the IDE log, not the console logger used elsewhere in the view.
      val log = Logger.getInstance(SystemProcessChooserView::class.java)
      log.warn("No AttachDebuggerProvider found for project ${project.name}")
    }

  }

  override fun dispose() {
    // Persists the chooser model when the parent disposable is disposed.
    model.save(properties)
  }
}
