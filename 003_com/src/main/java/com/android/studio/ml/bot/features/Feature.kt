/*
 * Sealed set of features, each bound to a category that fixes its model type.
 */
package com.android.studio.ml.bot.features

import com.android.tools.idea.studiobot.Model

sealed class Feature<M> private constructor(
  val category: FeatureCategory<M>,
) {
  object CommitMessage : Feature<Model>(FeatureCategory.Core)
}
