/*
 * Keeps one composable lambda in a nested singleton, so every caller shares the same instance. It
 * draws the Close action icon with a localized cancel description.
 */
package com.android.studio.ml.bot.ui.compose.quickedit

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.android.studio.ml.SmlBundle

import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButtonState
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Content of the quick edit panel's cancel button: a 16dp close icon.
 */
internal object ComposableSingletons {
  object QuickEditPanelKt {
    /**
     * Both parameters are unused, so the icon's key, description and size never change.
     */
    internal val closeIcon: @Composable (BoxScope, IconButtonState) -> Unit =
      { _: BoxScope, _: IconButtonState ->
        Icon(
          AllIconsKeys.Actions.Close,
          SmlBundle.message("sml.studiobot.timeline.plan.cancel"),
          modifier = Modifier.size(16.dp)
        )
      }
  }
}
