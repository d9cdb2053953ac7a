/*
 * Easing curves map progress t from 0 to 1 onto eased progress, and lerp turns that fraction into
 * a value between two endpoints.
 */
package com.android.tools.sherlock.common.system.views.utils

import kotlin.math.pow

object Easings {
    val linear = { t: Double -> t }
    val outQuint = { t: Double -> 1 - (1 - t).pow(5) }
    val outCubic = { t: Double -> 1 - (1 - t).pow(3) }
    val inOutCubic = { t: Double -> if (t < 0.5) 4 * t * t * t else 1 - (-2 * t + 2).pow(3) / 2 }

    fun lerp(from: Double, to: Double, fraction: Double): Double = from + (to - from) * fraction
}
