/*
 * Opens an "Attach" tab in the Debug tool window, or brings forward one that is already open. When
 * none is open, it builds the tab's per-tab objects: a root disposable, a coroutine scope created
 * from it, a console, device helpers from the project's adb session, and the models from
 * AttachTabModels. These are wired into a SystemProcessChooserView, which is shown through the
 * debug executor as run content. Closing that content disposes the root disposable, so the console
 * registered under it is disposed too.
 */
package com.android.tools.altlang.attach

import com.android.tools.altlang.attach.device.ProcessMemoryReader
import com.android.tools.altlang.attach.device.ProcessMemoryRegionFetcher
import com.android.tools.altlang.attach.device.PropertySetter
import com.android.tools.altlang.attach.device.Rooter
import com.android.tools.idea.adblib.AdbLibService
import com.android.tools.idea.concurrency.createCoroutineScope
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
import kotlinx.coroutines.CoroutineName

/**
 * Used both as the new tab's display name and to recognise an open tab, so both uses must keep the
 * same text.
 */
private const val TAB_TITLE = "Attach"

class ConnectSystemProcessDebuggerAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val tw = ToolWindowManager.getInstance(project).getToolWindow("Debug")
    if (tw != null) {
      val contentManager = tw.contentManager
      // Matching on the component type as well as the title means a tab named "Attach" that holds
      // some other component is not reused.
      val existing =
        contentManager.contents.firstOrNull { c ->
          c.displayName == TAB_TITLE && c.component is SystemProcessChooserView
        }
      // Reusing an open tab returns before any disposable, scope, console or model is created, so
      // at most one set exists per matching tab.
      if (existing != null) {
        contentManager.setSelectedContent(existing, true)
        tw.activate(null, true, true)
        return
      }
    }
    // Root of the tab's lifetime: the console is registered under it and the coroutine scope is
    // created from it.
    val viewDisposable = Disposer.newDisposable("SystemProcessChooserView")
    val adbSession = AdbLibService.getSession(project)
    val viewCoroutineScope =
      viewDisposable.createCoroutineScope(context = CoroutineName("Attach tab"))
    val console = TextConsoleBuilderFactory.getInstance().createBuilder(project).console
    Disposer.register(viewDisposable, console)
    val propertySetter = PropertySetter.create(adbSession)
    val rooter = Rooter.create(adbSession)
    val properties = PropertiesComponent.getInstance(project)

    val attach = AttachProcessService.getInstance(project)
    val models =
      AttachTabModels(
        log = attach.log,
        tabScope = viewCoroutineScope,
        project = project,
        memoryRegionFetcher =
          ProcessMemoryRegionFetcher.create(adbSession = adbSession, log = attach.log),
        memoryReader = ProcessMemoryReader.create(adbSession = adbSession),
      )
    val filterModel = models.filterModel
    val deviceModel = models.deviceModel
    val processModel = models.processModel
    val memoryRegionModel = models.memoryRegionModel
    val chooserModel: SystemProcessChooserModel = models.systemProcessChooserModel
    // The model is loaded from project properties before the view is built, so the view is
    // constructed with the loaded state.
    chooserModel.load(properties = properties)
    val view =
      SystemProcessChooserView(
        project = project,
        serialNumberToDevice = attach::findConnectedDevice,
        propertySetter = propertySetter,
        rooter = rooter,
        parentScope = viewCoroutineScope,
        model = chooserModel,
        filterModel = filterModel,
        deviceModel = deviceModel,
        processModel = processModel,
        memoryRegionModel = memoryRegionModel,
        console = console,
        parentDisposable = viewDisposable,
      )

    val executor = DefaultDebugExecutor.getDebugExecutorInstance()
    val descriptor =
      RunContentDescriptor(null, null, view, TAB_TITLE, StudioIcons.Shell.Toolbar.ATTACH_DEBUGGER)

    // RunContentDescriptor is disposable, so disposing this content also disposes viewDisposable
    // and everything registered under it.
    Disposer.register(descriptor, viewDisposable)

    // show content, then pin and select its tab
    val rcm = RunContentManager.getInstance(project)
    rcm.showRunContent(executor, descriptor)

    // Pinning and selecting are deferred to a later event, after showRunContent. Content is
    // matched by identity with this view. If the tool window or the content cannot be found, the
    // step is skipped without error.
    ApplicationManager.getApplication().invokeLater {
      val tool = ToolWindowManager.getInstance(project).getToolWindow("Debug") ?: return@invokeLater
      val cm = tool.contentManager
      val content = cm.contents.firstOrNull { it.component === view } ?: return@invokeLater
      content.isPinned = true
      cm.setSelectedContent(content)
    }
  }
}
