/*
 * Builds the AndroidBpContext that the Soong run configuration producer uses for the PSI element
 * of a configuration context, or null when no element is known; the default lookup caches each
 * built context on that element.
 */
package com.android.tools.asfp.run.producers

import com.android.tools.asfp.run.contexts.AndroidBpContext
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.openapi.util.Key
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiModificationTracker

/**
 * The lookup is a constructor parameter, so another function can be passed in place of the cached
 * default.
 */
internal class AndroidBpRunConfigurationProducer(
  override val getRunContextFromPsi: (ConfigurationContext) -> AndroidBpContext? =
    Util::getAndroidBpContextIfApplicable
) : SoongRunConfigurationProducer<AndroidBpContext>() {
  object Util {
    private val cacheKey: Key<CachedValue<AndroidBpContext>> =
      Key.create(AndroidBpRunConfigurationProducer::class.java.name)

    fun getAndroidBpContextIfApplicable(configurationContext: ConfigurationContext): AndroidBpContext? {
      val psiLocation = configurationContext.psiLocation ?: return null
      return CachedValuesManager.getCachedValue(
        psiLocation, cacheKey
      ) {
        val context = AndroidBpContext.createAndroidBpContext(psiLocation)
        // MODIFICATION_COUNT rebuilds the context after any PSI change in the project.
        CachedValueProvider.Result.create(context, PsiModificationTracker.MODIFICATION_COUNT)
      }
    }
  }
}
