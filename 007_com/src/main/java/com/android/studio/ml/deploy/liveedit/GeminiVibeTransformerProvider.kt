/*
 * Hands Live Edit a new GeminiVibeTransformer on each createVibeTransformer call, with no instance
 * cached or shared.
 */
package com.android.studio.ml.deploy.liveedit

import com.android.tools.idea.run.deployment.liveedit.VibeTransformer
import com.android.tools.idea.run.deployment.liveedit.VibeTransformerProvider

class GeminiVibeTransformerProvider : VibeTransformerProvider {
  override fun createVibeTransformer(): VibeTransformer = GeminiVibeTransformer()
}
