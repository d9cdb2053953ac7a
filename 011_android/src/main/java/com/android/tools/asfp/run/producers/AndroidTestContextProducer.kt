package com.android.tools.asfp.run.producers

import com.android.tools.asfp.run.configs.SoongTestRunConfiguration
import com.android.tools.asfp.run.configs.SoongTestRunConfigurationType
import com.android.tools.asfp.run.contexts.AndroidTestContext
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationTypeUtil

/**
 * Producer to handle context of the PsiElement when running using [SoongTestRunConfigurationType]
 * from an AndroidTest.
 */
class AndroidTestContextProducer(
    override val getRunContextFromPsi: (ConfigurationContext) -> AndroidTestContext? =
        Util::getTestContextIfApplicable,
) : SoongRunConfigurationProducer<SoongTestRunConfiguration, AndroidTestContext>() {
    /**
     * Uses the first factory. The type must register at least one, or indexing throws.
     */
    override fun getConfigurationFactory(): ConfigurationFactory =
        ConfigurationTypeUtil.findConfigurationType(SoongTestRunConfigurationType::class.java)
            .configurationFactories[0]

    /**
     * Updates the context when the PsiElement modifications occurs, so that the icons and
     * configurations are updated accordingly.
     */
    object Util {
        /**
         * Built once per Util object, so all lookups share one cache keyed by this class name.
         */
        private val cachedContext =
            AndroidTestContextProducer::class
                .java
                .name
                .let {
                    // createAndroidTestContext reruns only after a PSI change. A null result means
                    // the cursor has no test context.
                    SoongRunConfigurationProducer.cached(
                        it,
                        AndroidTestContext.Companion::createAndroidTestContext,
                    )
                }

        /**
         * Returns an [AndroidTestContext] if the [ConfigurationContext] is for one of the
         * Soong-specific PsiElements, otherwise returns null.
         */
        fun getTestContextIfApplicable(
            configurationContext: ConfigurationContext
        ): AndroidTestContext? = cachedContext(configurationContext)
    }
}
