// Stand-in for the IntelliJ Platform's com.intellij.execution.configurations.ConfigurationType: a kind of run
// configuration.
package com.intellij.execution.configurations

interface ConfigurationType {
  val id: String

  val displayName: String

  val configurationFactories: Array<ConfigurationFactory>
}
