package com.android.tools.altlang.attach

import com.android.ddmlib.AndroidDebugBridge
import com.android.ddmlib.IDevice
import com.android.tools.idea.adb.AdbService
import com.android.tools.idea.adblib.AdbLibService
import com.android.tools.altlang.attach.device.PropertySetter
import com.android.tools.altlang.attach.device.Rooter
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.filters.TextConsoleBuilderFactory
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.execution.ui.RunContentManager
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowManager
import icons.StudioIcons
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

/** Action that can be triggered to connect the debugger to a system process. */
class ConnectSystemProcessDebuggerAction : AnAction() {
  /**
   * Opens the system process attach panel in the Debug tool window.
   *
   * If the panel is already open, it brings the existing tab to the front. Otherwise, it
   * gets the ADB bridge, instantiates the [SystemProcessChooserView], and adds it as a new
   * pinned tab.
   */
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Debug")
    if (toolWindow != null) {
      val contentManager = toolWindow.contentManager
      // Matched by both tab name and component type, so the action reuses an open panel and never
      // adds a second Attach tab.
      val existing =
        contentManager.contents.firstOrNull {
          it.displayName == "Attach" && it.component is SystemProcessChooserView
        }
      if (existing != null) {
        contentManager.setSelectedContent(existing, true)
        toolWindow.activate(null, true, true)
        return
      }
    }

    val viewDisposable = Disposer.newDisposable("SystemProcessChooserView")

    val adbService = AdbService.getInstance()
    // Without a completed, non-null debug bridge the action does nothing and can be run again later.
    val bridgeFuture = adbService.getDebugBridge(project)
    val debugBridge = (if (bridgeFuture.isDone) runCatching { bridgeFuture.get() }.getOrNull() else null) ?: return
    val session = AdbLibService.getSession(project)

    // The coroutines of the view are cancelled when the view is disposed.
    val scope = CoroutineScope(Dispatchers.Default)
    // Disposing the view cancels every coroutine launched in this scope.
    Disposer.register(viewDisposable) { scope.cancel() }

    val console = TextConsoleBuilderFactory.getInstance().createBuilder(project).console
    // The console lives exactly as long as the view.
    Disposer.register(viewDisposable, console)
    console.toLogger()

    val propertySetter = PropertySetter.create(session)
    val rooter = Rooter.create(session)

    val properties = PropertiesComponent.getInstance(project)

    // The cast throws ClassCastException if a different AttachProcessService implementation is
    // registered.
    val service = AttachProcessService.getInstance(project) as AttachProcessServiceImpl
    val filterModel = service.filterModel
    val deviceModel = service.deviceModel
    val processModel = service.processModel
    val memoryRegionModel = service.memoryRegionModel
    val model = service.systemProcessChooserModel
    // Saved state is loaded before the view is built, so the view starts from the stored values.
    model.load(properties)

    val view =
      SystemProcessChooserView(
        project,
        { serialNumber -> debugBridge.serialNumberToDevice(serialNumber) },
        propertySetter,
        rooter,
        scope,
        model,
        filterModel,
        deviceModel,
        processModel,
        memoryRegionModel,
        console,
        viewDisposable,
      )

    // Open the component in the Debug tool window as a new tab
    val executor = DefaultDebugExecutor.getDebugExecutorInstance()
    val descriptor =
      RunContentDescriptor(null, null, view, "Attach", StudioIcons.Shell.Toolbar.ATTACH_DEBUGGER)
    // The descriptor owns viewDisposable: closing the tab disposes the view, its scope and its
    // console.
    Disposer.register(descriptor, viewDisposable)
    RunContentManager.getInstance(project).showRunContent(executor, descriptor)

    // Pin and select the new tab once it has been added.
    ApplicationManager.getApplication().invokeLater {
      // The tab is added after showRunContent returns, so the tool window and content are looked
      // up again here and may be absent.
      val laterToolWindow = ToolWindowManager.getInstance(project).getToolWindow("Debug") ?: return@invokeLater
      val contentManager = laterToolWindow.contentManager
      // Matched by the view instance itself, since other tabs can share the name.
      val content = contentManager.contents.firstOrNull { it.component == view } ?: return@invokeLater
      content.isPinned = true
      contentManager.setSelectedContent(content)
    }
  }

  /**
   * Maps an ADB serial number to its corresponding [IDevice] instance.
   *
   * Iterates through all currently tracked devices to find an exact match.
   *
   * @param serialNumber The unique ADB serial number to search for.
   * @return The matching [IDevice], or `null` if no device matches or multiple match.
   */
  private fun AndroidDebugBridge.serialNumberToDevice(serialNumber: String): IDevice? =
    devices.singleOrNull { it.serialNumber == serialNumber }
}
