/*
 * A context is a source element that can fill in a Soong run configuration and recognize one it
 * already describes.
 */
package com.android.tools.asfp.run.contexts

import com.android.tools.asfp.run.configs.SoongRunConfigurationBase
import com.intellij.psi.PsiElement

interface RunConfigurationContext<T : SoongRunConfigurationBase> {
  val sourceElement: PsiElement
  fun setupRunConfiguration(config: T): Boolean
  fun matchesRunConfiguration(config: T): Boolean
}
