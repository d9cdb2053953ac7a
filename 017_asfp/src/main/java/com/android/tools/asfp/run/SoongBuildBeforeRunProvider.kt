/*
 * Runs a chosen Soong build command in a host shell as a before-run step for flash-device run
 * configurations, and holds up the run until the build ends. configureTask shows a dialog for
 * picking the command and stores the choice in the task state. executeTask blocks on a future that
 * a coroutine on the task's shared scope completes. That coroutine finds or creates a console tab
 * in the Run tool window, checks gcert, then starts the build process under a progress indicator
 * while a second coroutine polls for cancellation. Any exception completes the future with false,
 * which stops later before-run tasks such as flashing.
 */
package com.android.tools.asfp.run

import com.android.tools.asfp.application.AsfpApplicationManager
import com.android.tools.asfp.application.GcertExpiredException
import com.android.tools.asfp.application.GcertManager
import com.android.tools.asfp.project.AsfpProjectManager
import com.android.tools.idea.concurrency.launchWithProgress
import com.android.tools.idea.run.configuration.execution.ExecutionUtils
import com.android.utils.TraceUtils
import com.intellij.execution.BeforeRunTaskProvider
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.filters.TextConsoleBuilderFactory
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessHandlerFactory
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.components.dialog
import com.intellij.ui.content.ContentFactory
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import icons.StudioIcons
import java.util.concurrent.CompletableFuture
import javax.swing.Icon
import javax.swing.event.HyperlinkEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

/**
 * A [BeforeRunTaskProvider] that runs a Soong build on the host machine before flashing.
 */
class SoongBuildBeforeRunProvider : BeforeRunTaskProvider<SoongBuildBeforeRunTask>(), DumbAware {

  companion object {
    // Display name for the before run task.
    const val TASK_NAME = "Soong Build"

    /**
     * A getter, so the logger is looked up on each access rather than held in a field.
     */
    private val LOG
      get() = Logger.getInstance(SoongBuildBeforeRunProvider::class.java)
  }

  override fun getId(): Key<SoongBuildBeforeRunTask> = SoongBuildBeforeRunTask.ID

  override fun getIcon(): Icon = StudioIcons.Common.ANDROID_HEAD

  override fun getTaskIcon(task: SoongBuildBeforeRunTask): Icon = StudioIcons.Common.ANDROID_HEAD

  override fun getName(): String = TASK_NAME

  override fun isConfigurable() = true

  /**
   * Uses the stored command's desc, and falls back to the platform default when no command has
   * been chosen yet.
   */
  override fun getDescription(task: SoongBuildBeforeRunTask): String =
    task.state.command?.desc ?: super.getDescription(task)

  override fun createTask(runConfiguration: RunConfiguration): SoongBuildBeforeRunTask? {
    // Returning null means this task is only created for flash-device configurations.
    if (runConfiguration !is FlashDeviceRunConfiguration) {
      return null
    }
    return SoongBuildBeforeRunTask(TraceUtils.getSimpleId(runConfiguration))
  }

  override fun configureTask(
    context: DataContext,
    configuration: RunConfiguration,
    task: SoongBuildBeforeRunTask,
  ): Promise<Boolean> {
    val state = task.state
    // The count is read before the dialog, so the result can report whether the chosen command
    // actually changed the state.
    val modCount = task.state.modificationCount
    val comboBox = ComboBox(SoongBuildBeforeRunTask.buildTargetOptions.keys.toTypedArray())
    val panel = panel {
      row("Build via:") {
        // Default build target to sync if it is not set.
        cell(comboBox).resizableColumn().align(AlignX.FILL).applyToComponent {
          // Preselects the stored command's string, or SYNC's when the task has none yet.
          selectedItem = state.command?.command ?: BuildCommand.SYNC.command
        }
      }
    }

    // show build config settings dialog
    val dialog = dialog("Select Build Method", panel, true, comboBox)
    // Cancelling the dialog resolves false and leaves the state unchanged.
    if (!dialog.showAndGet()) return Promises.resolvedPromise(false)

    // Update state with the settings chosen in the dialog box
    state.command =
      SoongBuildBeforeRunTask.buildTargetOptions[comboBox.selectedItem]
        ?: return Promises.resolvedPromise(false)
    // A selection that is not a key of buildTargetOptions already returned false before any
    // assignment; otherwise true only if the modification count moved.
    return Promises.resolvedPromise(modCount != task.state.modificationCount)
  }

  override fun canExecuteTask(
    configuration: RunConfiguration,
    task: SoongBuildBeforeRunTask,
  ): Boolean {
    return configuration is FlashDeviceRunConfiguration
  }

  override fun executeTask(
    context: DataContext,
    configuration: RunConfiguration,
    env: ExecutionEnvironment,
    task: SoongBuildBeforeRunTask,
  ): Boolean {
    if (configuration !is FlashDeviceRunConfiguration) {
      return true
    }
    val project = env.project
    // Bridges the coroutine to this synchronous override. The get() below blocks the calling
    // thread until the coroutine completes the future, with true on success or false on any caught
    // exception.
    val result = CompletableFuture<Boolean>()
    SoongBuildBeforeRunTask.scope.launch {
      try {
        val consoleView = getConsoleView(project)
        executeTask(project, configuration, task, consoleView)
        result.complete(true)
      } catch (e: Exception) {
        // Explain what's wrong and abort subsequent before run tasks (i.e. flash) from executing
        // by returning false.
        LOG.warn("Failed to complete Soong build: ", e)
        result.complete(false)
      }
    }
    return result.get()
  }

  // Get console view in the run tab ("Soong Build" tab).
  private suspend fun getConsoleView(project: Project): ConsoleView =
    withContext(Dispatchers.EDT) {
      // Runs on the EDT because it reads and changes tool window contents. A missing Run tool
      // window aborts the build through the exception path in executeTask.
      val toolbox =
        ToolWindowManager.getInstance(project).getToolWindow("Run")
          ?: throw IllegalStateException(
            "Unable to find tool window for run configuration execution"
          )
      val contentManager = toolbox.contentManager
      val tabName = getName()
      // Reuses an existing tab named TASK_NAME. Otherwise it creates a console, ties its disposal
      // to the new content, and stores it on the content under the consoleView key so later runs
      // can retrieve it.
      val consoleContent =
        contentManager.findContent(tabName)
          ?: run {
            val consoleView = TextConsoleBuilderFactory.getInstance().createBuilder(project).console

            val consoleContent =
              ContentFactory.getInstance().createContent(consoleView.component, tabName, true)
            Disposer.register(consoleContent, consoleView)

            contentManager.addContent(consoleContent)
            SoongBuildBeforeRunTask.consoleView.set(consoleContent, consoleView)
            consoleContent
          }
      contentManager.setSelectedContent(consoleContent)
      toolbox.activate {}
      // The console is always read back through the key. A tab with this name that has no stored
      // console therefore throws.
      SoongBuildBeforeRunTask.consoleView.get(consoleContent)
        ?: throw IllegalStateException("Unable to find console view for Soong build execution")
    }

  private suspend fun executeTask(
    project: Project,
    configuration: FlashDeviceRunConfiguration,
    task: SoongBuildBeforeRunTask,
    consoleView: ConsoleView,
  ) {
    try {
      // The watcher launched at the end is a child of this block, so withContext does not return
      // until the watcher has exited.
      withContext(Dispatchers.Default) {
        consoleView.clear()
        ExecutionUtils.println(consoleView, "Running pre-flash build step...\n")
        // A missing lunch target or build command throws here, before any process is created.
        val lunchTarget =
          configuration.getActiveLunchTarget() ?: throw IllegalStateException("Lunch target not found")
        val command = task.state.command?.command ?: throw IllegalStateException("Build command not found")
        val environmentVariables = configuration.environmentVariables
        val baseVars =
          if (environmentVariables.shouldInheritFromConfig) {
            val asfpProjectManager = AsfpProjectManager.getInstance(project)
            asfpProjectManager.environmentVariables
          } else {
            emptyMap()
          }
        // Configuration variables are added last, so they win on duplicate keys. For example,
        // {A=1, B=2} + {B=3} gives {A=1, B=3}.
        val vars = baseVars + environmentVariables.vars
        val commandLine =
          GeneralCommandLine(SoongBuildBeforeRunTask.getBuildCommand(lunchTarget, command))
            .withWorkDirectory(configuration.workingDirectory)
            .withEnvironment(vars)
        // The handler is only created here. Output reaches the attached console once
        // runShellCommand calls startNotify.
        val processHandler = ProcessHandlerFactory.getInstance().createColoredProcessHandler(commandLine)
        consoleView.attachToProcess(processHandler)

        val progressIndicator =
          BackgroundableProcessIndicator(
            project, // Project
            "Building via `$command`", // title over progress bar
            "", // cancel button text
            "", // stop tooltip text
            true, // can cancel
          )

        // The gcert check runs before the shell command, so missing prod access aborts before the
        // build process starts.
        launchWithProgress(progressIndicator) {
          checkGcert(project)
          runShellCommand(processHandler)
        }
        launch { watchForCancel(progressIndicator, processHandler) }
      }
      // Reached only when the block above finished without throwing. A failed or cancelled build
      // jumps to the catch instead.
      ExecutionUtils.println(consoleView, "Build successful, proceeding to flash!")
    } catch (e: Exception) {
      ExecutionUtils.printlnError(consoleView, e.stackTraceToString())
      ExecutionUtils.printlnError(consoleView, "Build failed or cancelled, aborting flash!")
      // Rethrown after printing so the outer executeTask completes the future with false.
      throw e
    }
  }

  /** Check for gcert expiration on internal builds, prompting for refresh if expired. */
  private fun checkGcert(project: Project) {
    // Applies only when both conditions hold: the application reports itself as internal and lacks
    // prod access.
    if (
      AsfpApplicationManager.getInstance().isInternal &&
        !GcertManager.getInstance().hasProdAccess
    ) {
      ToolWindowManager.getInstance(project)
        .notifyByBalloon(
          "Run",
          MessageType.ERROR,
          "LOAS certs are required to build!\n<a href=\"refresh\">Refresh gcert</a>",
          null,
        ) { e ->
          if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) {
            // Clicking the link refreshes on the shared scope without waiting for it. The current
            // build still aborts through the exception below.
            SoongBuildBeforeRunTask.scope.launch { GcertManager.getInstance().refreshGcert() }
          }
        }

      throw GcertExpiredException()
    }
  }

  private fun runShellCommand(processHandler: OSProcessHandler) {
    try {
      // Starts output notification before waiting, so the console streams output while this thread
      // blocks until the process ends.
      processHandler.startNotify()
      processHandler.waitFor()
      val exitCode = processHandler.exitCode
      // exit code will be null if the process is cancelled. Also, 0 represents successful
      // termination in unix systems.
      if (exitCode == null || exitCode != 0) {
        throw IllegalStateException("Shell execution failed or cancelled")
      }
    } finally {
      // Runs on every exit path, including the failure throw above, so the process is destroyed
      // whether the build succeeded or not.
      processHandler.destroyProcess()
    }
  }

  private suspend fun watchForCancel(
    progressIndicator: BackgroundableProcessIndicator,
    processHandler: OSProcessHandler,
  ) {

    // Polls every 100 ms until startNotify has been called, so the process is not inspected before
    // the build starts.
    while (!processHandler.isStartNotified) {
      delay(100)
    }

    // Checks every 500 ms while the process lives. A cancel on the progress bar destroys the
    // process, which makes waitFor return and the exit-code check fail.
    while (processHandler.process.isAlive) {
      if (progressIndicator.isCanceled) {
        processHandler.destroyProcess()
      }
      delay(500)
    }
  }
}
