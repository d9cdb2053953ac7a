// Stand-in for the IDE's com.android.tools.idea.lint.common.DependencyUpdateProvider: the extension through which a
// plug-in adds its own fix to lint's outdated-dependency warnings.
package com.android.tools.idea.lint.common

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.extensions.ExtensionPointName

interface DependencyUpdateProvider {
  fun getUpdateProvider(): IntentionAction

  companion object {
    val EP_NAME: ExtensionPointName<DependencyUpdateProvider> = ExtensionPointName.create("com.android.tools.idea.lint.common.dependencyUpdateProvider")
  }
}
