/*
 * Turns the PSI element under the cursor into a Soong run configuration. Each subclass supplies
 * getRunContextFromPsi, usually built with cached, which maps a ConfigurationContext to a run
 * context. Setting up and matching a configuration both delegate to that context. The cached
 * helper stores the created context on the PSI element until any PSI change, and these
 * configurations are always marked preferred.
 */
package com.android.tools.asfp.run.producers

import com.android.tools.asfp.run.configs.SoongRunConfigurationBase
import com.android.tools.asfp.run.contexts.RunConfigurationContext
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.actions.ConfigurationFromContext
import com.intellij.execution.actions.LazyRunConfigurationProducer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElement
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiModificationTracker

/**
 * RunConfigurationProducer base class for creating Soong-specific run configurations (Run / Debug
 * menu) from within .bp build files based on the context of a user's cursor location.
 */
abstract class SoongRunConfigurationProducer<T : SoongRunConfigurationBase, U : RunConfigurationContext<T>> :
        LazyRunConfigurationProducer<T>() {
    companion object {
        fun <C> cached(
                keyName: String,
                create: (PsiElement) -> C
        ): (ConfigurationContext) -> C? {
            // The key is created once per cached call, so producers using different key names keep
            // separate cached contexts on the same element.
            val key = Key.create<CachedValue<C>>(keyName)

            return { configurationContext ->
                configurationContext.psiLocation.run {
                    // With no PSI location nothing is created or cached and the producer does not
                    // apply.
                    if (this == null) {
                        null
                    } else {
                        // The value is tied to the global PSI modification count, so any edit
                        // anywhere makes the next lookup call create again.
                        CachedValuesManager.getCachedValue(this, key) {
                            CachedValueProvider.Result.create<C>(
                                    create(this),
                                    PsiModificationTracker.MODIFICATION_COUNT
                            )
                        }
                    }
                }
            }
        }
    }

    /** Returns a [RunConfigurationContext], functioning as a proxy to the current [PsiElement] the user
     * has focused on. This returns null if the proxy cannot be created for some reason.
     */
    abstract val getRunContextFromPsi: (ConfigurationContext) -> U?

    override fun setupConfigurationFromContext(
        configuration: T,
        context: ConfigurationContext,
        sourceElement: Ref<PsiElement>
    ): Boolean {
        // A null context means the cursor is not on an element this producer handles.
        val ctx = getRunContextFromPsi(context) ?: return false

        if (!ctx.setupRunConfiguration(configuration)) return false

        // Only reached after setup succeeds, so the platform links the configuration to the
        // context's element rather than the raw cursor element.
        sourceElement.set(ctx.sourceElement)
        return true
    }

    override fun isConfigurationFromContext(
        configuration: T,
        context: ConfigurationContext
    ): Boolean =
            getRunContextFromPsi(context)?.matchesRunConfiguration(configuration) ?: false

    override fun isPreferredConfiguration(self: ConfigurationFromContext, other: ConfigurationFromContext) = true
    /**
     * Replaces only configurations whose producer is not matched by isProducedBy for this base
     * class.
     */
    override fun shouldReplace(self: ConfigurationFromContext, other: ConfigurationFromContext) = !other.isProducedBy(
            SoongRunConfigurationProducer::class.java
    )
}
