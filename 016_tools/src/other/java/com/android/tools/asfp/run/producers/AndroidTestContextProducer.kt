/*
 * Produces and recognizes Soong test run configurations from an AndroidTestContext built for the
 * PSI element at the current location. The element's context is computed once by Util and stored
 * on that element until any PSI edit, so repeated calls from the base producer are cheap.
 */
package com.android.tools.asfp.run.producers

import com.android.tools.asfp.run.configs.SoongTestRunConfiguration
import com.android.tools.asfp.run.configs.SoongTestRunConfigurationType
import com.android.tools.asfp.run.contexts.AndroidTestContext
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.openapi.util.Key
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiModificationTracker

class AndroidTestContextProducer(
    override val getRunContextFromPsi: (ConfigurationContext) -> AndroidTestContext? =
        Util::getTestContextIfApplicable
) : SoongRunConfigurationProducer<SoongTestRunConfiguration, AndroidTestContext>() {
    override fun getConfigurationFactory(): ConfigurationFactory =
        ConfigurationTypeUtil.findConfigurationType(SoongTestRunConfigurationType::class.java).configurationFactories[0]

    object Util {
        /**
         * Keyed separately from the Bp test producer's cache even though both produce Soong test
         * configurations, so the two context kinds never overwrite each other on one element.
         */
        private val cacheKey =
            Key.create<CachedValue<AndroidTestContext>>(AndroidTestContextProducer::class.java.name)

        fun getTestContextIfApplicable(configurationContext: ConfigurationContext): AndroidTestContext? {
            val psiElement = configurationContext.psiLocation ?: return null
            // The lambda runs only when no valid value is stored for this element and key, and
            // otherwise the stored context is returned.
            return CachedValuesManager.getCachedValue(psiElement, cacheKey) {
                val testContextFromLocation =
                    AndroidTestContext.createAndroidTestContext(psiElement)
                CachedValueProvider.Result.create(
                    testContextFromLocation,
                    PsiModificationTracker.MODIFICATION_COUNT
                )
            }
        }
    }
}
