/*
 * Sealed categories keyed by model type: completion uses CompletionModel, core uses Model.
 */
package com.android.studio.ml.bot.features

import com.android.studio.ml.CompletionModel
import com.android.tools.idea.studiobot.Model

sealed interface FeatureCategory<M> {
  object CodeCompletion : FeatureCategory<CompletionModel>
  object Core : FeatureCategory<Model>
}
