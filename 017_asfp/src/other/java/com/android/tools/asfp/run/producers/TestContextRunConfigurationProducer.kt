package com.android.tools.asfp.run.producers

import com.android.tools.asfp.run.contexts.AndroidTestContext
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.openapi.util.Key
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiModificationTracker

/**
 * Run producer that creates [SoongRunConfiguration]s from [AndroidTestContext]s.
 *
 * @property getRunContextFromPsi the function used to obtain [AndroidTestContext] instances.
 */
internal class TestContextRunConfigurationProducer(
  override val getRunContextFromPsi: (ConfigurationContext) -> AndroidTestContext? =
    Util::getTestContextIfApplicable
) : SoongRunConfigurationProducer<AndroidTestContext>() {

  /**
   * Holds the default lookup; the constructor parameter lets a different function be supplied in
   * its place.
   */
  object Util {

    /** Key used for storing the cached [AndroidTestContext], if applicable. */
    private val cacheKey =
      Key.create<CachedValue<AndroidTestContext?>>(
        TestContextRunConfigurationProducer::class.java.name
      )

    /**
     * Gets the [AndroidTestContext] for the PSI location of the specified context, if applicable.
     * The result is cached until the next PSI modification.
     *
     * @param configurationContext the run configuration context.
     * @return the [AndroidTestContext] created for the PSI location, or null if there is no PSI
     *   location.
     */
    fun getTestContextIfApplicable(
      configurationContext: ConfigurationContext
    ): AndroidTestContext? {
      // Without a PSI location nothing is computed or cached.
      val psiElement = configurationContext.psiLocation ?: return null
      // The result is cached per PSI element under one key. A null result is cached too, so an
      // element that is not a test is not rechecked until the PSI changes.
      return CachedValuesManager.getCachedValue(psiElement, cacheKey) {
        // MODIFICATION_COUNT drops the cached value after any PSI change in the project.
        CachedValueProvider.Result.create(
          AndroidTestContext.createAndroidTestContext(psiElement),
          PsiModificationTracker.MODIFICATION_COUNT,
        )
      }
    }
  }
}
