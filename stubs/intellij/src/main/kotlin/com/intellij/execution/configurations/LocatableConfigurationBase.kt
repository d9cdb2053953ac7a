// Stand-in for the IntelliJ Platform's com.intellij.execution.configurations.LocatableConfigurationBase: a run
// configuration whose state is an instance of its factory's options class.
package com.intellij.execution.configurations

import com.intellij.execution.BeforeRunTask
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import org.jdom.Element

abstract class LocatableConfigurationBase<T : BaseState>(
  override val project: Project,
  override val factory: ConfigurationFactory?,
  name: String?,
) : UserDataHolderBase(), RunConfiguration {
  override var name: String = name.orEmpty()

  override var beforeRunTasks: List<BeforeRunTask<*>> = emptyList()

  /** The stored state, an instance of the factory's options class. */
  protected val options: BaseState by lazy {
    factory?.getOptionsClass()?.getDeclaredConstructor()?.newInstance() ?: error("No options class for $name")
  }

  /** A name made from what the configuration runs, or null. */
  open fun suggestedName(): String? = null

  /** Names the configuration by what it runs ([suggestedName]), when that gives a name. */
  fun setGeneratedName() {
    suggestedName()?.let { name = it }
  }

  /** Reads the configuration's name from its stored element. */
  open fun readExternal(element: Element) {
    element.getAttributeValue("name")?.let { name = it }
  }
}
