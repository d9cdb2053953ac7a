/*
 * Builds a deploy run context from the PSI element in a configuration context and lets the shared
 * Soong producer turn it into a deploy run configuration. By default the lookup goes through Util,
 * which caches one context per element, and another function can be passed to the constructor
 * instead.
 */
package com.android.tools.asfp.run.producers

import com.android.tools.asfp.run.configs.SoongDeployRunConfiguration
import com.android.tools.asfp.run.configs.SoongDeployRunConfigurationType
import com.android.tools.asfp.run.contexts.AndroidBpDeployContext
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.openapi.util.Key
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiModificationTracker

class AndroidBpDeployContextProducer(
    override val getRunContextFromPsi: (ConfigurationContext) -> AndroidBpDeployContext? =
        Util::getAndroidBpDeployContextIfApplicable
) : SoongRunConfigurationProducer<SoongDeployRunConfiguration, AndroidBpDeployContext>() {
    /**
     * Takes the first factory of the deploy configuration type, so configurations made by this
     * producer come from that factory.
     */
    override fun getConfigurationFactory(): ConfigurationFactory =
        ConfigurationTypeUtil.findConfigurationType(SoongDeployRunConfigurationType::class.java).
        configurationFactories[0]

    object Util {
        /**
         * Its own key object keeps this cached deploy context apart from test contexts cached on
         * the same element.
         */
        private val cacheKey =
            Key.create<CachedValue<AndroidBpDeployContext>>(AndroidBpDeployContextProducer::class.java.name)

        internal fun getAndroidBpDeployContextIfApplicable(configurationContext: ConfigurationContext): AndroidBpDeployContext? {
            // Without a PSI location there is nothing to build from, so the producer declines.
            val psiElement = configurationContext.psiLocation ?: return null
            return CachedValuesManager.getCachedValue(psiElement, cacheKey) {
                val dryRunContextFromLocation = AndroidBpDeployContext.createAndroidBpDeployContext(psiElement)
                // Tying the result to the global PSI modification count drops it after any PSI
                // change, so the next call rebuilds the context.
                CachedValueProvider.Result.create(
                    dryRunContextFromLocation,
                    PsiModificationTracker.MODIFICATION_COUNT
                )
            }
        }
    }
}
