// Stand-in for the IntelliJ Platform's com.intellij.execution.actions.RunConfigurationProducer: makes a configuration
// of its factory's type from a context (extension point com.intellij.runConfigurationProducer), and tells whether an
// existing one was made from there.
package com.intellij.execution.actions

import com.intellij.execution.RunManager
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElement

abstract class RunConfigurationProducer<T : RunConfiguration> {
  abstract fun getConfigurationFactory(): ConfigurationFactory

  /** Sets [configuration] up from [context]; false when the context is not one this producer handles. */
  protected abstract fun setupConfigurationFromContext(configuration: T, context: ConfigurationContext, sourceElement: Ref<PsiElement>): Boolean

  abstract fun isConfigurationFromContext(configuration: T, context: ConfigurationContext): Boolean

  open fun isPreferredConfiguration(self: ConfigurationFromContext, other: ConfigurationFromContext): Boolean = false

  open fun shouldReplace(self: ConfigurationFromContext, other: ConfigurationFromContext): Boolean = false

  /** A new configuration of this producer's type set up from [context], or null when the context is not its. */
  fun createConfigurationFromContext(context: ConfigurationContext): ConfigurationFromContext? {
    val project = context.project ?: return null
    val factory = getConfigurationFactory()
    val settings = RunManager.getInstance(project).createConfiguration("", factory)
    val sourceElement = Ref(context.psiLocation)
    @Suppress("UNCHECKED_CAST")
    if (!setupConfigurationFromContext(settings.configuration as T, context, sourceElement)) return null
    return ConfigurationFromContext(this, settings, sourceElement.get() ?: return null)
  }

  /** The run manager's configuration of this producer's type that was made from [context], if any. */
  fun findExistingConfiguration(context: ConfigurationContext): com.intellij.execution.RunnerAndConfigurationSettings? {
    val type = getConfigurationFactory().type
    @Suppress("UNCHECKED_CAST")
    return RunManager.getInstance(context.project ?: return null).allSettings.firstOrNull {
      it.configuration.factory?.type == type && isConfigurationFromContext(it.configuration as T, context)
    }
  }

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<RunConfigurationProducer<*>> = ExtensionPointName.create("com.intellij.runConfigurationProducer")
  }
}
