/*
 * Builds an AndroidBpTestContext from the PSI element of a configuration context, which the shared
 * Soong producer uses to fill in and match Soong test run configurations. Util caches the context
 * on the element, so setup and matching for one element reuse a single build until the PSI
 * changes.
 */
package com.android.tools.asfp.run.producers

import com.android.tools.asfp.run.configs.SoongTestRunConfiguration
import com.android.tools.asfp.run.configs.SoongTestRunConfigurationType
import com.android.tools.asfp.run.contexts.AndroidBpTestContext
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.openapi.util.Key
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiModificationTracker

class AndroidBpTestContextProducer(
    override val getRunContextFromPsi: (ConfigurationContext) -> AndroidBpTestContext? =
        Util::getAndroidBpTestContextIfApplicable
) : SoongRunConfigurationProducer<SoongTestRunConfiguration, AndroidBpTestContext>() {
    /**
     * Configurations come from the first factory of the Soong test configuration type, the same
     * type AndroidTestContextProducer uses.
     */
    override fun getConfigurationFactory(): ConfigurationFactory =
        ConfigurationTypeUtil.findConfigurationType(SoongTestRunConfigurationType::class.java).configurationFactories[0]

    object Util {
        private val cacheKey =
            Key.create<CachedValue<AndroidBpTestContext>>(AndroidBpTestContextProducer::class.java.name)

        internal fun getAndroidBpTestContextIfApplicable(configurationContext: ConfigurationContext): AndroidBpTestContext? {
            // A null PSI location yields null, which makes the base producer return false for both
            // setup and matching.
            val psiElement = configurationContext.psiLocation ?: return null
            return CachedValuesManager.getCachedValue(psiElement, cacheKey) {
                val testContextFromLocation = AndroidBpTestContext.createAndroidBpTestContext(psiElement)
                // Any PSI modification in the project bumps this counter and invalidates the
                // cached context.
                CachedValueProvider.Result.create(
                    testContextFromLocation,
                    PsiModificationTracker.MODIFICATION_COUNT
                )
            }
        }
    }
}
