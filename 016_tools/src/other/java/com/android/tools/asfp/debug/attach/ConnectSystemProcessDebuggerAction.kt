/*
 * Opens an "Attach" tab in the Debug tool window where the user picks a system process on a
 * device, or refocuses such a tab if one is already open. Otherwise it builds filter, device,
 * process and memory-region models that share one PropertyGraph and a console logger. It wraps
 * them in a SystemProcessChooserView and shows that view as run content. The view's disposable is
 * tied to the content descriptor, so the console and view are released when the tab closes.
 */
package com.android.tools.asfp.debug.attach

import com.android.ddmlib.IDevice
import com.android.tools.asfp.application.AsfpApplicationManager
import com.android.tools.asfp.console.toLogger
import com.android.tools.asfp.debug.AsfpNativeSymbolPathService
import com.android.tools.asfp.device.ProcessMemoryReader
import com.android.tools.asfp.device.ProcessMemoryRegionFetcher
import com.android.tools.asfp.device.PropertySetter
import com.android.tools.asfp.device.Rooter
import com.android.tools.idea.adb.AdbService
import com.android.tools.idea.adblib.AdbLibService
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.filters.TextConsoleBuilderFactory
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.execution.ui.RunContentManager
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowManager
import icons.StudioIcons

/**
 * Used both as the tab's display name and to find an already open tab, so the two must stay the
 * same.
 */
private const val TAB_TITLE = "Attach"

internal class ConnectSystemProcessDebuggerAction : AnAction() {


  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return

    // If a debugger tab is already opened docked to the debug tool window, and it is of the same
    // attach type (class), just focus to it
    val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Debug")
    if (toolWindow != null) {
      val tw = toolWindow
      val cm = tw.contentManager
      // Both the title and the component type must match, so an unrelated tab named Attach is not
      // reused.
      val existing = cm.contents.firstOrNull {
        it.displayName == TAB_TITLE && it.component is SystemProcessChooserView
      }
      if (existing != null) {
        cm.setSelectedContent(existing, true)
        tw.activate(null, true, true)
        return
      }
    }
    // Parent of the console and view; it is disposed directly if no bridge is available, and is
    // otherwise owned by the descriptor.
    val viewDisposable: Disposable = Disposer.newDisposable("SystemProcessChooserView")

    val adbService = AdbService.getInstance()
    val session = AdbLibService.getSession(project)
    // The bridge is used only once its future has completed with a non-null result; otherwise the
    // action ends here and can be run again later.
    val bridgeFuture = adbService.getDebugBridge(project)
    // A pending future or one that fails is treated the same as a null result, so the action never
    // waits for adb.
    val debugBridge = (if (bridgeFuture.isDone) runCatching { bridgeFuture.get() }.getOrNull() else null)
      ?: run { Disposer.dispose(viewDisposable); return }
    val app = AsfpApplicationManager.getInstance()

    val console = TextConsoleBuilderFactory.getInstance().createBuilder(project).console
    Disposer.register(viewDisposable, console)
    val log = console.toLogger()

    val propertySetter = PropertySetter.create(session)
    val rooter = Rooter.create(session)
    val memoryReader = ProcessMemoryReader.create(session)
    val memoryRegionFetcher = ProcessMemoryRegionFetcher.create(session, log)
    val properties = PropertiesComponent.getInstance(project)
    val propertyGraph = PropertyGraph()

    // All models share one PropertyGraph, and the later models take the earlier ones as inputs, so
    // they must be built in this order.
    val filterModel = FilterModel(propertyGraph)
    val deviceModel = DeviceModel(log, propertyGraph)
    val processModel = ProcessModel(propertyGraph, filterModel, deviceModel, ProcessInfoColumn.DEFAULT_COLUMNS)
    val memoryRegionModel = MemoryRegionModel(
      log,
      app.rootScope,
      propertyGraph,
      memoryRegionFetcher,
      memoryReader,
      processModel,
      deviceModel,
      AsfpNativeSymbolPathService.getInstance(project)
    )
    val model = SystemProcessChooserModel(log, propertyGraph, deviceModel, filterModel, processModel, memoryRegionModel)
    // Restores saved state from the project properties before the view is created.
    model.load(properties)

    // Reads the current device list on every call, and returns null if no device, or more than
    // one, has this serial.
    fun serialNumberToDevice(serialNumber: String): IDevice? = debugBridge.devices.singleOrNull { it.serialNumber == serialNumber }
    val view = SystemProcessChooserView(
      project,
      ::serialNumberToDevice,
      debugBridge,
      propertySetter,
      rooter,
      app.rootScope,
      model,
      filterModel,
      deviceModel,
      processModel,
      memoryRegionModel,
      console,
      viewDisposable
    )
    val executor = DefaultDebugExecutor.getDebugExecutorInstance()
    val descriptor = RunContentDescriptor(null, null, view, TAB_TITLE, StudioIcons.Shell.Toolbar.ATTACH_DEBUGGER)
    // When the tab closes, disposing the descriptor also disposes the view disposable and the
    // console registered under it.
    Disposer.register(descriptor, viewDisposable)
    RunContentManager.getInstance(project).showRunContent(executor, descriptor)

    // Pin the tab; this is fire-and-forget
    ApplicationManager.getApplication().invokeLater {
      val tw= ToolWindowManager.getInstance(project).getToolWindow("Debug") ?: return@invokeLater
      val cm = tw.contentManager
      val content = cm.contents.firstOrNull { it.component === view } ?: return@invokeLater
      content.isPinned = true
      cm.setSelectedContent(content)
    }
  }
}
