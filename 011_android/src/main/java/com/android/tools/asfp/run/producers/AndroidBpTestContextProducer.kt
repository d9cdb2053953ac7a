package com.android.tools.asfp.run.producers

import com.android.tools.asfp.run.configs.SoongTestRunConfiguration
import com.android.tools.asfp.run.configs.SoongTestRunConfigurationType
import com.android.tools.asfp.run.contexts.AndroidBpTestContext
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationTypeUtil

/**
 * Producer to handle context of the PsiElement when run using [SoongTestRunConfigurationType]
 * (see "Context" section of [AndroidBpTestContext] to see which PsiElements are considered to have
 * context).
 */

class AndroidBpTestContextProducer(
        override val getRunContextFromPsi: (ConfigurationContext) -> AndroidBpTestContext? =
                Util::getAndroidBpTestContextIfApplicable
) :
        SoongRunConfigurationProducer<SoongTestRunConfiguration,
                AndroidBpTestContext>() {
    /**
     * Uses the first factory. The type must register at least one, or indexing throws.
     */
    override fun getConfigurationFactory(): ConfigurationFactory =
            ConfigurationTypeUtil.findConfigurationType(SoongTestRunConfigurationType::class.java)
                    .configurationFactories[0]

    /**
     * Updates the context when the PsiElement modifications occurs, so that the icons and configurations
     * are updated accordingly.
     */
    object Util {
        /**
         * The class name serves as the cache key name. This keeps these entries apart from other
         * producers' caches that use the same mechanism.
         */
        private val cachedContext = AndroidBpTestContextProducer::class
                .java.name.let {
                    // Built once when Util is initialised, so every lookup shares one cache.
                    // createAndroidBpTestContext runs at most once per element between PSI
                    // changes, and a null result means no context.
                    SoongRunConfigurationProducer.cached(
                            it,
                            AndroidBpTestContext.Companion::createAndroidBpTestContext
                    )
                }

        /**
         * Returns an [AndroidBpTestContext] if the [ConfigurationContext] is
         * for one of the Soong-specific PsiElements, otherwise returns null.
         */
        fun getAndroidBpTestContextIfApplicable(
                configurationContext: ConfigurationContext
        ): AndroidBpTestContext? = cachedContext(configurationContext)
    }
}
