// Stand-in for the IntelliJ Platform's com.intellij.execution.actions.ConfigurationFromContext: a configuration that a
// producer made from a context, with the element it was made from.
package com.intellij.execution.actions

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.psi.PsiElement

class ConfigurationFromContext(
  val producer: RunConfigurationProducer<*>,
  val configurationSettings: RunnerAndConfigurationSettings,
  val sourceElement: PsiElement,
) {
  val configuration: RunConfiguration get() = configurationSettings.configuration

  /** Whether a producer of [producerClass] made it. */
  fun isProducedBy(producerClass: Class<*>): Boolean = producerClass.isInstance(producer)
}
