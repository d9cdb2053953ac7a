/*
 * A two-state visibility value that can be flipped with inverted or built from a Boolean with
 * fromVisibility.
 */
package com.android.studio.ml.bot.ui.compose.shaders

enum class EffectVisibility {

    Visible,
    Invisible;

    fun inverted(): EffectVisibility =
        when (this) {
            Visible -> Invisible
            Invisible -> Visible
        }

    companion object {
        /** Visible when [visible], else Invisible. */
        fun fromVisibility(visible: Boolean): EffectVisibility = if (visible) Visible else Invisible
    }
}
