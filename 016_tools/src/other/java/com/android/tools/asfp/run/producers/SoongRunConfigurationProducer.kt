/*
 * Supplies the common logic for producers that build Soong run configurations from a run context.
 * Each subclass provides getRunContextFromPsi, and setup and matching both call it, then hand the
 * configuration to the context to fill in or compare.
 */
package com.android.tools.asfp.run.producers

import com.android.tools.asfp.run.configs.SoongRunConfigurationBase
import com.android.tools.asfp.run.contexts.RunConfigurationContext
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.actions.ConfigurationFromContext
import com.intellij.execution.actions.LazyRunConfigurationProducer
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElement

abstract class SoongRunConfigurationProducer<T : SoongRunConfigurationBase, U : RunConfigurationContext<T>> :
    LazyRunConfigurationProducer<T>() {

    abstract val getRunContextFromPsi: (ConfigurationContext) -> U?

    override fun setupConfigurationFromContext(
        configuration: T,
        context: ConfigurationContext,
        sourceElement: Ref<PsiElement>
    ): Boolean {
        val runConfigurationContext = getRunContextFromPsi(context) ?: return false
        // If the context cannot fill in the configuration, returning false means no configuration
        // is produced for this location.
        if (!runConfigurationContext.setupRunConfiguration(configuration)) return false

        // Records the context's own source element as the element the configuration was made for.
        sourceElement.set(runConfigurationContext.sourceElement)
        return true
    }

    override fun isConfigurationFromContext(configuration: T, context: ConfigurationContext): Boolean {
        val runConfigurationContext = getRunContextFromPsi(context) ?: return false
        return runConfigurationContext.matchesRunConfiguration(configuration)
    }

    /**
     * Always preferred when compared with any other configuration from context.
     */
    override fun isPreferredConfiguration(self: ConfigurationFromContext, other: ConfigurationFromContext): Boolean = true

    override fun shouldReplace(self: ConfigurationFromContext, other: ConfigurationFromContext): Boolean {
        // Replaces any competing configuration whose producer is not a
        // SoongRunConfigurationProducer.
        return !other.isProducedBy(SoongRunConfigurationProducer::class.java)
    }
}
