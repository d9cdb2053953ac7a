// Stand-in for the IntelliJ Platform's com.intellij.execution.configurations.SimpleConfigurationType: a configuration
// type that is its own only factory.
package com.intellij.execution.configurations

import com.intellij.openapi.util.NotNullLazyValue
import javax.swing.Icon

abstract class SimpleConfigurationType protected constructor(
  override val id: String,
  name: String,
  val configurationTypeDescription: String?,
  private val icon: NotNullLazyValue<Icon>,
) : ConfigurationFactory(), ConfigurationType {
  override val displayName: String = name

  override val configurationFactories: Array<ConfigurationFactory>
    get() = arrayOf(this)

  fun getIcon(): Icon = icon.getValue()
}
