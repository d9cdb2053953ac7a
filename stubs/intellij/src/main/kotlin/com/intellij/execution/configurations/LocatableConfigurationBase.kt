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

  /** The modules the configuration runs in (none: it is not tied to one). */
  open fun getModules(): Array<com.intellij.openapi.module.Module> = emptyArray()

  /** Whether a new configuration gets the build before-run task. */
  open fun isBuildBeforeLaunchAddedByDefault(): Boolean = true

  open fun isExcludeCompileBeforeLaunchOption(): Boolean = false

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

  /** Writes the configuration's name to its stored element. */
  open fun writeExternal(element: Element) {
    element.setAttribute("name", name)
  }

  /** A copy from the same factory: its name, its stored options (lists and maps copied) and its before-run tasks. */
  open fun clone(): RunConfiguration {
    @Suppress("UNCHECKED_CAST")
    val copy = factory!!.createTemplateConfiguration(project) as LocatableConfigurationBase<T>
    copy.name = name
    var type: Class<*>? = options.javaClass
    while (type != null && type != BaseState::class.java) {
      for (field in type.declaredFields.filter { BaseState.StoredProperty::class.java.isAssignableFrom(it.type) }) {
        field.isAccessible = true
        val from = field.get(options) as BaseState.StoredProperty<*>
        @Suppress("UNCHECKED_CAST")
        val to = field.get(copy.options) as BaseState.StoredProperty<Any?>
        to.value = when (val value = from.value) {
          is Map<*, *> -> LinkedHashMap(value)
          is List<*> -> value.toMutableList()
          else -> value
        }
      }
      type = type.superclass
    }
    copy.beforeRunTasks = beforeRunTasks.toList()
    return copy
  }
}
