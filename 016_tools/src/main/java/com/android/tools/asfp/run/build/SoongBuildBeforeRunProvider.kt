/*
 * Offers a configurable Soong build step that runs before a SoongDeployRunConfiguration launches,
 * and offers none for other configurations. configureTask shows a radio-button dialog whose
 * bindings write into local variables; these are copied into the task's state only when the dialog
 * is accepted. executeTask turns the task's build command into a one-target SoongBuildTask that
 * uses the run configuration's environment variables, then blocks until SoongExecutionManager
 * returns a result. The launch goes ahead only when that result's status is SUCCESS.
 */
package com.android.tools.asfp.run.build

import com.android.tools.asfp.icons.AsfpIcons
import com.android.tools.asfp.run.configs.SoongDeployRunConfiguration
import com.android.tools.asfp.soong.build.SoongBuildTask
import com.android.tools.asfp.soong.build.SoongExecutionManager
import com.android.tools.asfp.soong.build.SoongTaskResult
import com.android.tools.asfp.soong.build.TaskStatus
import com.android.tools.asfp.soong.build.TaskType
import com.android.tools.asfp.toolwindow.SoongBuildConsoleView
import com.intellij.execution.BeforeRunTaskProvider
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.components.JBTextField
import com.intellij.ui.components.dialog
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.MutableProperty
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.ItemEvent
import java.util.concurrent.CancellationException
import javax.swing.Icon
import kotlinx.coroutines.future.asCompletableFuture
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

/**
 * [BeforeRunTaskProvider] for invoking a Soong build prior to deployment.
 */
internal class SoongBuildBeforeRunProvider : BeforeRunTaskProvider<SoongBuildBeforeRunTask>(), DumbAware {
  companion object {
    const val TASK_NAME = "Soong Build"
    private val LOG: Logger get() = logger<SoongBuildBeforeRunProvider>()
  }

  override fun getId(): Key<SoongBuildBeforeRunTask> = SoongBuildBeforeRunTask.ID
  override fun getIcon(): Icon = AsfpIcons.Logo
  override fun getTaskIcon(task: SoongBuildBeforeRunTask): Icon = AsfpIcons.Logo
  override fun getName(): String = TASK_NAME
  override fun isConfigurable(): Boolean = true

  override fun getDescription(task: SoongBuildBeforeRunTask): String {
    // The task's description is null when no command has been chosen yet, so the base description
    // is shown until the task is configured.
    return task.description ?: super.getDescription(task)
  }

  override fun createTask(runConfiguration: RunConfiguration): SoongBuildBeforeRunTask? {
    // Returning null means this step is not offered for any other configuration type.
    if (runConfiguration !is SoongDeployRunConfiguration) return null
    return SoongBuildBeforeRunTask()
  }

  override fun configureTask(context: DataContext, configuration: RunConfiguration, task: SoongBuildBeforeRunTask): Promise<Boolean> {
    val taskState = task.state
    // This snapshot is compared with the count after the state is written, so the returned promise
    // reports whether the dialog changed anything.
    val initialModificationCount = taskState.modificationCount

    var buildCommand: BuildCommand = taskState.command ?: BuildCommand.TARGET
    // With no saved target, the field starts with the placeholder text, which the focus and item
    // listeners below compare against.
    var target: String? = taskState.target ?: "<build target>"

    // This is assigned while the panel builder runs, which happens before the item listener can
    // fire and before the dialog call uses it as the initially focused component.
    lateinit var targetTextField: JBTextField

    val buildFormPanel = panel {
      buttonsGroup {
        //
        // Create the "Target" row
        //

        row {
          val targetButton = radioButton("Target:", BuildCommand.TARGET)
          // The setter trims input and stores null when it is blank, for example "  foo " becomes
          // "foo" and "   " becomes null.
          textField().enabledIf(targetButton.selected).bindText(
            getter = { target ?: "" },
            setter = { std -> target = std.trim().ifBlank { null }}
          ).align(AlignX.FILL).applyToComponent {
            addFocusListener(object : FocusAdapter() {
              override fun focusGained(e: FocusEvent) {
                // Select the placeholder so that typing replaces it
                if (this@applyToComponent.text == "<build target>") {
                  this@applyToComponent.selectAll()
                }
              }
            })
            targetTextField = this
          }.validationOnApply {
            // A disabled field means Target is not selected, so it is never validated; blank text
            // is cleared and the error stops the dialog from being applied.
            if (it.isEnabled && it.text.isBlank()) {
              it.text = ""
              return@validationOnApply error("Target cannot be empty")
            }

            return@validationOnApply null
          }

          targetButton.applyToComponent {
            addItemListener { event ->
              when (event.stateChange) {
                // Automatically pick up focus upon entering state
                ItemEvent.SELECTED -> targetTextField.requestFocus()

                // Restore the placeholder on exiting state if the target was left blank
                ItemEvent.DESELECTED -> {
                  if (targetTextField.text.isBlank()) {
                    // Putting the placeholder back keeps the field from being left empty while
                    // another build method is selected.
                    targetTextField.text = "<build target>"
                  }
                }
              }
            }
          }
        }.topGap(TopGap.SMALL).resizableRow()

        row {
          radioButton("Full", BuildCommand.FULL)
            .comment("System image: m")
        }.topGap(TopGap.SMALL).resizableRow()

        //
        // Create the "Partial" row
        //
        row {
          radioButton("Partial", BuildCommand.PARTIAL)
            .comment("Incremental changes: m sync")
        }.topGap(TopGap.SMALL).resizableRow()
      }.bind(
        MutableProperty({ buildCommand }, { buildCommand = it }),
        BuildCommand::class.java
      )
    }

    // The target field is passed as the component that gets focus when the dialog opens.
    val dialog = dialog("Select Build Method", buildFormPanel, true, targetTextField)
    // On cancel the state is left untouched and the promise reports no change.
    if (!dialog.showAndGet()) return Promises.resolvedPromise(false)

    // The local values change only through the panel bindings, which are applied when the dialog
    // is accepted.
    taskState.command = buildCommand
    // The target is kept only for a target build; choosing Full or Partial clears it to null.
    taskState.target = target.takeIf { buildCommand == BuildCommand.TARGET }

    return Promises.resolvedPromise(initialModificationCount != taskState.modificationCount)
  }

  override fun canExecuteTask(configuration: RunConfiguration, task: SoongBuildBeforeRunTask): Boolean {
    return configuration is SoongDeployRunConfiguration
  }

  override fun executeTask(context: DataContext, configuration: RunConfiguration, env: ExecutionEnvironment, beforeRunTask: SoongBuildBeforeRunTask): Boolean {
    // Returning true for other configurations lets their launch continue without a build.
    if (configuration !is SoongDeployRunConfiguration) return true

    val project = configuration.project

    val task = try {
      // A task with no command makes error() throw inside this try, so the balloon is shown and
      // the launch stops; Full passes "" and Partial passes "sync" as the single target.
      SoongBuildTask(
        project,
        targets = listOf(beforeRunTask.buildCommand ?: error("Build target not found")),
        additionalEnv = configuration.environmentVariables.vars,
        useProjectEnv = configuration.environmentVariables.shouldInheritFromConfig
      )
    } catch (ex: Exception) {
      LOG.warn("Unable to create build task", ex)
      ToolWindowManager.getInstance(project).notifyByBalloon("Soong", MessageType.ERROR, "Unable to create build task!")
      return false
    }

    val result = try {
      SoongExecutionManager.getInstance(project).execute(
        task,
        consoleView = SoongBuildConsoleView.getInstance(project),
        title = "Pre-deploy build",
        message = "Executing Soong build before deploying...\n"
      ).asCompletableFuture().get()
    } catch (ex: CancellationException) {
      // A cancelled build becomes a CANCELLED result, so the method returns false instead of
      // throwing.
      SoongTaskResult(TaskType.BUILD, TaskStatus.CANCELLED, error = ex.stackTraceToString())
    }

    return result.status == TaskStatus.SUCCESS
  }
}
