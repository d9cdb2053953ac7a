// Stand-in for the IntelliJ Platform's com.intellij.execution.actions.ConfigurationContext: where a configuration is
// asked for from (the PSI element at the caret or the one selected), and the configurations the registered producers
// make from there.
package com.intellij.execution.actions

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

class ConfigurationContext(val psiLocation: PsiElement?) {
  val project: Project? get() = psiLocation?.project

  /** What each registered producer makes from here, the preferred first (a producer may replace another's). */
  val configurationsFromContext: List<ConfigurationFromContext>
    get() {
      val all = RunConfigurationProducer.EP_NAME.extensionList.mapNotNull { it.createConfigurationFromContext(this) }
      return all.filter { candidate ->
        all.none { other -> other !== candidate && other.producer.shouldReplace(other, candidate) && !candidate.producer.shouldReplace(candidate, other) }
      }.sortedByDescending { candidate -> all.count { other -> other !== candidate && candidate.producer.isPreferredConfiguration(candidate, other) } }
    }
}
