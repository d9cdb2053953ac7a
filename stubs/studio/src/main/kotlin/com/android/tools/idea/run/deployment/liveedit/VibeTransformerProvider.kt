// Stand-in for the IDE's com.android.tools.idea.run.deployment.liveedit.VibeTransformerProvider: the extension point a
// plug-in gives Live Edit its transformer through.
package com.android.tools.idea.run.deployment.liveedit

import com.intellij.openapi.extensions.ExtensionPointName

interface VibeTransformerProvider {
  fun createVibeTransformer(): VibeTransformer

  companion object {
    val EP_NAME: ExtensionPointName<VibeTransformerProvider> =
      ExtensionPointName.create("com.android.tools.idea.liveedit.vibeTransformerProvider")
  }
}
