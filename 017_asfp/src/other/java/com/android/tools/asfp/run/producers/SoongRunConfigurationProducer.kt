/*
 * Builds Soong run configurations from the editor location behind a context-based run action.
 * Setup and matching both call the subclass's getRunContextFromPsi function on the
 * ConfigurationContext. Setup lets the returned context fill in the configuration and then records
 * that context's source element. Matching asks the context to compare itself with an existing
 * configuration. In ASFP projects these configurations are preferred and can replace
 * configurations made by other producers.
 */
package com.android.tools.asfp.run.producers

import com.android.tools.asfp.project.AsfpProjectManager
import com.android.tools.asfp.run.SoongRunConfiguration
import com.android.tools.asfp.run.SoongRunConfigurationType
import com.android.tools.asfp.run.contexts.RunConfigurationContext
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.actions.ConfigurationFromContext
import com.intellij.execution.actions.LazyRunConfigurationProducer
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElement

/**
 * A [LazyRunConfigurationProducer] of [SoongRunConfiguration]s. On each invocation,
 * [getRunContextFromPsi] obtains the [RunConfigurationContext] from the specified
 * [ConfigurationContext]; then the run configuration is configured using the retrieved
 * [RunConfigurationContext] instance.
 */
internal abstract class SoongRunConfigurationProducer<T : RunConfigurationContext> :
  LazyRunConfigurationProducer<SoongRunConfiguration>() {

  /** Function that returns the [RunConfigurationContext], given the [ConfigurationContext]. */
  abstract val getRunContextFromPsi: (ConfigurationContext) -> T?

  override fun setupConfigurationFromContext(
    configuration: SoongRunConfiguration,
    context: ConfigurationContext,
    sourceElement: Ref<PsiElement>,
  ): Boolean {
    // When no context exists for this location, returning false means no configuration is offered.
    val runContext = getRunContextFromPsi(context) ?: return false
    if (!runContext.setupRunConfiguration(configuration)) {
      return false
    }
    // The source element is set only after setupRunConfiguration succeeded, so a failed setup
    // leaves the reference unchanged.
    sourceElement.set(runContext.sourceElement)
    return true
  }

  override fun isConfigurationFromContext(
    configuration: SoongRunConfiguration,
    context: ConfigurationContext,
  ): Boolean {
    val runContext = getRunContextFromPsi(context)
    // A null context gives null here, and the comparison with true turns that into false.
    return runContext?.matchesRunConfiguration(configuration) == true
  }

  override fun getConfigurationFactory(): ConfigurationFactory {
    // This uses the first factory registered for the Soong configuration type.
    return ConfigurationTypeUtil.findConfigurationType(SoongRunConfigurationType::class.java)
      .configurationFactories[0]
  }

  override fun isPreferredConfiguration(
    self: ConfigurationFromContext,
    other: ConfigurationFromContext,
  ): Boolean {
    return AsfpProjectManager.getInstance(self.configuration.project).isAsfpProject
  }

  override fun shouldReplace(
    self: ConfigurationFromContext,
    other: ConfigurationFromContext,
  ): Boolean {
    // The check on the other producer stops two Soong producers from replacing each other's
    // configurations.
    return AsfpProjectManager.getInstance(self.configuration.project).isAsfpProject &&
      !other.isProducedBy(SoongRunConfigurationProducer::class.java)
  }
}
