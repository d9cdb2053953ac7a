// Stand-in for the IntelliJ Platform's com.intellij.execution.configurations.ConfigurationTypeUtil: the registered
// configuration type of a class (extension point com.intellij.configurationType).
package com.intellij.execution.configurations

import com.intellij.openapi.extensions.ExtensionPointName

object ConfigurationTypeUtil {
  private val EP_NAME = ExtensionPointName<ConfigurationType>("com.intellij.configurationType")

  @JvmStatic
  fun <T : ConfigurationType> findConfigurationType(configurationTypeClass: Class<T>): T =
    EP_NAME.findExtensionOrFail(configurationTypeClass)
}
