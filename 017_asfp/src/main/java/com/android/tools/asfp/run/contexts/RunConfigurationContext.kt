package com.android.tools.asfp.run.contexts

import com.android.tools.asfp.run.SoongRunConfiguration
import com.intellij.psi.PsiElement

interface RunConfigurationContext {
  val sourceElement: PsiElement
  /**
   * Returns false when the configuration could not be set up.
   */
  fun setupRunConfiguration(config: SoongRunConfiguration): Boolean
  fun matchesRunConfiguration(config: SoongRunConfiguration): Boolean
}
