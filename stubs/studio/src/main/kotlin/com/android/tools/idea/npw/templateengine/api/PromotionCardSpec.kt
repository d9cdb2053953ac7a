// Stand-in for the IDE's com.android.tools.idea.npw.templateengine.api.PromotionCardSpec: a card of the template gallery
// that promotes a plug-in.
package com.android.tools.idea.npw.templateengine.api

import androidx.compose.runtime.Composable

data class PromotionCardSpec(
  val title: String,
  val description: String,
  val pluginId: String? = null,
  val thumb: (@Composable () -> Unit)? = null,
)
