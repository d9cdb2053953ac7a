package com.android.studio.ml.bot.ui.compose

import androidx.compose.animation.core.Spring

/**
 * Spring parameters of the chat window's animations: "spatial" springs move and resize things, "effects" springs fade
 * them. Standard ones settle without overshoot; expressive ones bounce a little.
 */
object MotionTokens {
  object Standard {
    const val springFastSpatialDamping = Spring.DampingRatioNoBouncy
    const val springFastSpatialStiffness = 1400f
    const val springFastEffectsDamping = Spring.DampingRatioNoBouncy
    const val springFastEffectsStiffness = 3800f
  }

  object Expressive {
    const val springFastSpatialDamping = 0.6f
    const val springFastSpatialStiffness = 800f
    const val springFastEffectsDamping = Spring.DampingRatioNoBouncy
    const val springFastEffectsStiffness = 3800f
  }
}
