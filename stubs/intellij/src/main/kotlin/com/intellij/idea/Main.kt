// Stand-in for the IntelliJ Platform's com.intellij.idea.Main (the IDE's launcher).
package com.intellij.idea

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.impl.ToolWindowImpl
import com.intellij.platform.CommandLineProjectOpenProcessor
import com.intellij.ide.impl.OpenProjectTask
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.lsp.api.LspServerManager
import com.intellij.platform.workspace.jps.entities.LibraryEntity
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.projectImport.ProjectOpenProcessor
import com.intellij.serviceContainer.ComponentManagerImpl
import kotlinx.coroutines.runBlocking
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities
import javax.swing.event.MenuEvent
import javax.swing.event.MenuListener
import kotlin.system.exitProcess

/**
 * Loads every META-INF/plugin.xml on the class path and creates the application. With a first argument that is
 * an application starter's command, runs that starter with the other arguments; otherwise opens the folder given
 * (or the folder of the file given, which is then the selected file; default ".") as a project, runs its startup
 * activities and shows the project window: the open files' editors and, beside them, the tool windows as tabs, and a menu bar
 * of the registered actions.
 * Headless (java.awt.headless=true, or no display), it prints the project, tool window and action ids instead.
 */
object Main {
  private const val PLACE = "MainMenu"

  @JvmStatic
  fun main(args: Array<String>) {
    val app = ApplicationManager.getApplication() as ApplicationImpl
    val starter = args.firstOrNull()?.let { findStarter(app, it) }
    if (starter != null) {
      try {
        val starterArgs = args.drop(1)
        starter.premain(starterArgs)
        starter.main(starterArgs)
      }
      catch (e: Throwable) {
        e.printStackTrace()
        exitProcess(1)
      }
      return
    }

    // The registered application initialized listeners run in the background once the application is up.
    for (ext in app.plugins.extensions("com.intellij.applicationInitializedListener")) {
      runCatching { app.instantiate(Class.forName(ext.attributes["implementation"]!!)) as com.intellij.ide.ApplicationInitializedListener }
        .onSuccess { listener -> app.executeOnPooledThread { runBlocking { listener.execute() } } }
        .onFailure { System.err.println("Cannot create application initialized listener ${ext.attributes}: $it") }
    }

    val path = Path.of(args.firstOrNull() ?: ".").toAbsolutePath().normalize()
    val selectedFile = path.takeIf { Files.isRegularFile(it) }?.let { LocalFileSystem.getInstance().findFileByNioFile(it) }
    val project = selectedFile?.let { openWithCommandLineProcessor(path) } ?: openProject(if (selectedFile != null) path.parent else path)
    // The file given is opened in the editor, as when the IDE is started on a file.
    selectedFile?.let { FileEditorManager.getInstance(project).openFile(it, true) }
    val toolWindowManager = ToolWindowManager.getInstance(project)
    val actionIds = ActionManager.getInstance().getActionIdList("")

    if (GraphicsEnvironment.isHeadless()) {
      println("project: ${project.name} ${project.basePath}")
      toolWindowManager.toolWindowIds.forEach { println("toolWindow: $it") }
      FileEditorManager.getInstance(project).allEditors.forEach { println("editor: ${it.getName()} ${it.javaClass.name}") }
      actionIds.forEach { println("action: $it") }
      // The modules and libraries that the startup activities' background work (a sync) put in the workspace model.
      app.waitForPooledTasks(60_000)
      val entities = WorkspaceModel.getInstance(project).currentSnapshot
      entities.entities(ModuleEntity::class.java).forEach { module ->
        println("module: ${module.name}" + module.dependencies.joinToString(", ", " -> ").takeIf { module.dependencies.isNotEmpty() }.orEmpty())
      }
      entities.entities(LibraryEntity::class.java).forEach { println("library: ${it.name} ${it.roots.joinToString()}") }
      printLanguageServerDiagnostics(project, selectedFile)
      ProjectManager.getInstance().closeProject(project)
      app.saveComponents()
      exitProcess(0)
    }
    windowsShown = true
    // A second argument names the file or folder selected in the project (as in the Project view) when no file is open.
    val selection = selectedFile ?: args.getOrNull(1)?.let { LocalFileSystem.getInstance().findFileByNioFile(Path.of(it).toAbsolutePath().normalize()) }
    SwingUtilities.invokeLater {
      // A selected file (not a folder) is opened in the editor too, as when it is opened from the Project view (on the
      // event dispatch thread, where editors make their components).
      selection?.takeIf { selectedFile == null && !it.isDirectory }?.let { FileEditorManager.getInstance(project).openFile(it, true) }
      showWindow(project, selection)
      app.messageBus.syncPublisher(AppLifecycleListener.TOPIC).appFrameCreated(args.toMutableList())
    }
  }

  /** The problems the language servers published for the opened file (waiting up to 30 s for the first ones). */
  private fun printLanguageServerDiagnostics(project: Project, file: VirtualFile?) {
    file ?: return
    val diagnostics = LspServerManager.getInstance(project).diagnostics
    val uri = file.toNioPath().toUri().toString()
    val deadline = System.currentTimeMillis() + 30_000
    while (uri !in diagnostics && System.currentTimeMillis() < deadline) Thread.sleep(100)
    diagnostics[uri]?.diagnostics?.forEach { println("diagnostic: ${file.name}:${it.range.start.line + 1}: ${it.severity}: ${it.message}") }
  }

  /** The project that the first command-line open processor opened [file] in (as the IDE does for a file), or null. */
  private fun openWithCommandLineProcessor(file: Path): Project? =
    ProjectOpenProcessor.EXTENSION_POINT_NAME.extensionList.filterIsInstance<CommandLineProjectOpenProcessor>().firstNotNullOfOrNull {
      runBlocking { it.openProjectAndFile(file, true, OpenProjectTask()) }
    }

  /** Opens [dir] through the first project open processor that can open it, else as a plain project. */
  private fun openProject(dir: Path): Project = com.intellij.ide.impl.ProjectUtil.openOrImport(dir)!!

  /** The starter registered with the id [command], else the one whose commandName is [command]. */
  private fun findStarter(app: ApplicationImpl, command: String): ApplicationStarter? {
    val registered = app.plugins.extensions("com.intellij.appStarter") + app.plugins.extensions("com.intellij.applicationStarter")
    return registered.sortedByDescending { it.attributes["id"] == command }.firstNotNullOfOrNull { ext ->
      val starter = runCatching { app.instantiate(Class.forName(ext.attributes["implementation"]!!)) as ApplicationStarter }
        .onFailure { System.err.println("Cannot create application starter ${ext.attributes}: $it") }
        .getOrNull()
      starter?.takeIf { ext.attributes["id"] == command || it.commandName == command }
    }
  }

  /** Whether this run shows its projects in windows (set once the first one shows). */
  @Volatile
  internal var windowsShown = false

  internal fun showWindow(project: Project, selectedFile: VirtualFile?) {
    val dataContext = DataContext { dataId ->
      when (dataId) {
        CommonDataKeys.PROJECT.name -> project
        CommonDataKeys.VIRTUAL_FILE.name -> FileEditorManager.getInstance(project).selectedEditor?.getFile() ?: selectedFile
        CommonDataKeys.EDITOR.name -> FileEditorManager.getInstance(project).selectedTextEditor
        CommonDataKeys.PSI_FILE.name -> (FileEditorManager.getInstance(project).selectedEditor?.getFile() ?: selectedFile)
          ?.let { com.intellij.psi.PsiManager.getInstance(project).findFile(it) }
        CommonDataKeys.CARET.name -> FileEditorManager.getInstance(project).selectedTextEditor?.caretModel?.currentCaret
        // Other data comes from the DataProviders around the selected editor's focused component.
        else -> FileEditorManager.getInstance(project).selectedEditor?.let { editor ->
          com.intellij.ide.DataManager.getInstance().getDataContext(editor.getPreferredFocusedComponent() ?: editor.getComponent()).getData(dataId)
        }
      }
    }
    val frame = JFrame(project.name)
    frame.jMenuBar = menuBar(dataContext)
    SettingsMenu.create(project)?.let(frame.jMenuBar::add)

    val tabs = JTabbedPane()
    val toolWindowManager = ToolWindowManager.getInstance(project)
    // The bottom tool windows (Run, ...) come after the side ones, so the window opens on a side one.
    for (id in toolWindowManager.toolWindowIds.sortedBy { (toolWindowManager.getToolWindow(it) as ToolWindowImpl).anchor == "bottom" }) {
      val toolWindow = toolWindowManager.getToolWindow(id) as ToolWindowImpl
      if (!toolWindow.isAvailable) continue
      try {
        toolWindow.ensureContentCreated()
      }
      catch (e: Throwable) {
        System.err.println("Tool window $id failed: $e")
        e.printStackTrace()
      }
      tabs.addTab(toolWindow.stripeTitle, toolWindow.component)
      toolWindow.onShow = { tabs.selectedComponent = it.component }
    }
    // The open files' editors (those a registered FileEditorProvider made) have their own tabs beside the tool windows',
    // the selected one shown (so an editor stays in view while a tool window is used, as in the IDE).
    val editorTabs = JTabbedPane()
    val fileEditorManager = FileEditorManager.getInstance(project)
    val shown = HashMap<com.intellij.openapi.fileEditor.FileEditor, javax.swing.JComponent>()
    fun tabOf(editor: com.intellij.openapi.fileEditor.FileEditor) = shown.getOrPut(editor) { withBanners(project, editor) }
    fileEditorManager.allEditors.forEachIndexed { i, editor -> editorTabs.insertTab(editor.getName(), null, tabOf(editor), null, i) }
    fileEditorManager.selectedEditor?.let { editorTabs.selectedComponent = tabOf(it) }
    // A file opened later gets its editors' tabs in front; a file closed loses them.
    project.messageBus.connect().subscribe(com.intellij.openapi.fileEditor.FileEditorManagerListener.FILE_EDITOR_MANAGER,
      object : com.intellij.openapi.fileEditor.FileEditorManagerListener {
        override fun fileOpened(source: FileEditorManager, file: VirtualFile) = SwingUtilities.invokeLater {
          source.getEditors(file).filter { it !in shown }.forEach { editor ->
            editorTabs.insertTab(editor.getName(), null, tabOf(editor), null, 0)
            editorTabs.selectedComponent = tabOf(editor)
          }
        }

        // A closed file's editor tabs go.
        override fun fileClosed(source: FileEditorManager, file: VirtualFile) = SwingUtilities.invokeLater {
          shown.keys.filter { it.getFile() == file }.forEach { editorTabs.remove(shown.remove(it)) }
        }

        // An editor selected by the code (e.g. navigation to a file already open) shows its tab, while it is still the
        // selected one (an older selection's event is dropped, so that two selections don't take turns).
        override fun selectionChanged(event: com.intellij.openapi.fileEditor.FileEditorManagerEvent) = SwingUtilities.invokeLater {
          event.newEditor?.takeIf { it in shown && it === fileEditorManager.selectedEditor }?.let { editorTabs.selectedComponent = tabOf(it) }
        }
      })
    // Choosing an editor's tab selects that editor (the actions' editor and file follow it).
    editorTabs.addChangeListener { shown.entries.firstOrNull { it.value === editorTabs.selectedComponent }?.key?.let(fileEditorManager::setSelectedEditor) }
    // The tool window whose tab is selected is shown, the others hidden (showing one selects its tab).
    val toolWindows = toolWindowManager.toolWindowIds.mapNotNull { toolWindowManager.getToolWindow(it) as? ToolWindowImpl }
    fun showSelectedToolWindow() {
      toolWindows.filter { it.isVisible && it.component !== tabs.selectedComponent }.forEach { it.hide(null) }
      toolWindows.firstOrNull { !it.isVisible && it.component === tabs.selectedComponent }?.show(null)
    }
    tabs.addChangeListener { showSelectedToolWindow() }
    showSelectedToolWindow()
    frame.contentPane.add(javax.swing.JSplitPane(javax.swing.JSplitPane.HORIZONTAL_SPLIT, editorTabs,
      if (tabs.tabCount > 0) tabs else JLabel("No tool windows are registered.", JLabel.CENTER)).apply { resizeWeight = 0.5 })
    // The registered status bar widget factories' widgets, in a strip at the bottom.
    val statusBar = com.intellij.openapi.wm.impl.status.IdeStatusBarImpl(project, ApplicationManager.getApplication() as ApplicationImpl,
      (ApplicationManager.getApplication() as ApplicationImpl).plugins)
    frame.contentPane.add(statusBar, java.awt.BorderLayout.SOUTH)
    frame.defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
    frame.addWindowListener(object : WindowAdapter() {
      // As the platform syncs its files when its frame is activated: the unedited documents take their files' new text, and
      // the VFS listeners hear of the projects' files changed on disk.
      override fun windowActivated(e: WindowEvent) {
        com.intellij.openapi.vfs.LocalFileSystem.getInstance().refresh(java.nio.file.FileSystems.getDefault().rootDirectories.toList())
        // The IDE is the active application again (e.g. back from the browser).
        ApplicationManager.getApplication().messageBus.syncPublisher(com.intellij.openapi.application.ApplicationActivationListener.TOPIC)
          .applicationActivated(object : com.intellij.openapi.wm.IdeFrame { override val project = project })
      }

      override fun windowClosed(e: WindowEvent) {
        statusBar.dispose()
        ProjectManager.getInstance().closeProject(project)
        (ApplicationManager.getApplication() as ComponentManagerImpl).saveComponents()
        exitProcess(0)
      }
    })
    frame.size = Dimension(1500, 900)
    frame.setLocationRelativeTo(null)
    frame.isVisible = true
  }

  /** [editor]'s component under the banners the editor notification providers give its file, made again when they change. */
  private fun withBanners(project: Project, editor: com.intellij.openapi.fileEditor.FileEditor): javax.swing.JComponent {
    val banners = javax.swing.Box.createVerticalBox()
    val file = editor.getFile()
    fun refresh() {
      banners.removeAll()
      if (file != null) {
        com.intellij.ui.EditorNotificationProvider.EP_NAME.extensionList.forEach { provider ->
          runCatching { provider.collectNotificationData(project, file)?.apply(editor) }.getOrNull()?.let(banners::add)
        }
      }
      banners.revalidate()
      banners.repaint()
    }
    refresh()
    com.intellij.ui.EditorNotifications.getInstance(project).addListener { changed ->
      if (changed == null || changed == file) SwingUtilities.invokeLater(::refresh)
    }
    return javax.swing.JPanel(java.awt.BorderLayout()).apply {
      add(banners, java.awt.BorderLayout.NORTH)
      add(editor.getComponent(), java.awt.BorderLayout.CENTER)
    }
  }

  /** One menu per top-level group (a group no other group holds), and "Actions" for actions in no group. */
  private fun menuBar(dataContext: DataContext): JMenuBar {
    val actionManager = ActionManager.getInstance()
    val all = actionManager.getActionIdList("").mapNotNull { id -> actionManager.getAction(id)?.let { id to it } }
    val held = all.flatMap { (_, action) -> (action as? ActionGroup)?.getChildren(null)?.toList().orEmpty() }.toSet()
    val bar = JMenuBar()
    for ((id, action) in all) {
      if (action is ActionGroup && action !in held) bar.add(menu(action.templateText ?: id, action, dataContext))
    }
    val loose = all.filter { (_, action) -> action !is ActionGroup && action !in held }
    if (loose.isNotEmpty()) {
      // Made each time it opens, so each item's update sees the project as it is then.
      bar.add(JMenu("Actions").also { menu ->
        menu.addMenuListener(object : MenuListener {
          override fun menuSelected(e: MenuEvent) {
            menu.removeAll()
            loose.forEach { (id, action) -> item(id, action, dataContext)?.let(menu::add) }
          }

          override fun menuDeselected(e: MenuEvent) {}

          override fun menuCanceled(e: MenuEvent) {}
        })
      })
    }
    return bar
  }

  /** A menu whose items are made, through each action's update, each time it opens. */
  private fun menu(title: String, group: ActionGroup, dataContext: DataContext): JMenu = JMenu(title).also { menu ->
    menu.addMenuListener(object : MenuListener {
      override fun menuSelected(e: MenuEvent) {
        menu.removeAll()
        fill(menu, group, dataContext)
      }

      override fun menuDeselected(e: MenuEvent) {}

      override fun menuCanceled(e: MenuEvent) {}
    })
  }

  private fun fill(menu: JMenu, group: ActionGroup, dataContext: DataContext) {
    val actionManager = ActionManager.getInstance()
    for (child in group.getChildren(event(group, dataContext))) {
      val id = actionManager.getId(child) ?: child.javaClass.simpleName
      when {
        child is Separator -> menu.addSeparator()
        child is ActionGroup && child.isPopup -> menu.add(menu(child.templateText ?: id, child, dataContext))
        child is ActionGroup -> fill(menu, child, dataContext)
        else -> item(id, child, dataContext)?.let(menu::add)
      }
    }
  }

  private fun item(id: String, action: AnAction, dataContext: DataContext): JMenuItem? {
    val e = update(action, dataContext) ?: return null
    if (!e.presentation.isVisible) return null
    return JMenuItem(e.presentation.text ?: id).apply {
      isEnabled = e.presentation.isEnabled
      toolTipText = e.presentation.description
      addActionListener { perform(action, dataContext) }
    }
  }

  private fun perform(action: AnAction, dataContext: DataContext) {
    val e = update(action, dataContext) ?: return
    if (!e.presentation.isEnabledAndVisible) return
    try {
      action.actionPerformed(e)
    }
    catch (t: Throwable) {
      System.err.println("Action ${ActionManager.getInstance().getId(action)} failed: $t")
      t.printStackTrace()
    }
  }

  /** The event for [action] after its update, or null when the update failed. */
  private fun update(action: AnAction, dataContext: DataContext): AnActionEvent? {
    val e = event(action, dataContext)
    return try {
      action.update(e)
      e
    }
    catch (t: Throwable) {
      System.err.println("Update of ${ActionManager.getInstance().getId(action)} failed: $t")
      null
    }
  }

  private fun event(action: AnAction, dataContext: DataContext) =
    AnActionEvent(null, dataContext, PLACE, action.templatePresentation.clone(), ActionManager.getInstance(), 0)
}
