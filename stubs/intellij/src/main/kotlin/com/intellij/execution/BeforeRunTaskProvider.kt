// Stand-in for the IntelliJ Platform's com.intellij.execution.BeforeRunTaskProvider: makes, configures and runs one
// kind of step before a run configuration starts (extension point com.intellij.stepsBeforeRunProvider).
package com.intellij.execution

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Key
import javax.swing.Icon
import org.jetbrains.concurrency.Promise

abstract class BeforeRunTaskProvider<T : BeforeRunTask<*>> {
  abstract fun getId(): Key<T>

  abstract fun getName(): String

  open fun getIcon(): Icon? = null

  open fun getTaskIcon(task: T): Icon? = null

  open fun getDescription(task: T): String = getName()

  open fun isConfigurable(): Boolean = false

  /** Only one task of this kind per configuration. */
  open fun isSingleton(): Boolean = false

  /** A new task for [runConfiguration], or null when this kind of task does not apply to it. */
  abstract fun createTask(runConfiguration: RunConfiguration): T?

  /** Lets the user edit [task]; the promise answers whether the task changed. */
  open fun configureTask(context: DataContext, configuration: RunConfiguration, task: T): Promise<Boolean> =
    org.jetbrains.concurrency.Promises.resolvedPromise(false)

  open fun canExecuteTask(configuration: RunConfiguration, task: T): Boolean = true

  /** Runs the task before [configuration] starts; false stops the run. */
  abstract fun executeTask(context: DataContext, configuration: RunConfiguration, environment: ExecutionEnvironment, task: T): Boolean

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<BeforeRunTaskProvider<*>> = ExtensionPointName.create("com.intellij.stepsBeforeRunProvider")

    /** The registered provider whose id is [key]. */
    @JvmStatic
    fun <T : BeforeRunTask<*>> getProvider(key: Key<T>): BeforeRunTaskProvider<T>? {
      @Suppress("UNCHECKED_CAST")
      return EP_NAME.extensionList.firstOrNull { it.getId() == key } as BeforeRunTaskProvider<T>?
    }
  }
}
