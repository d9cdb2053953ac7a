package com.android.studio.ml.journeys

import androidx.compose.runtime.internal.StabilityInferred
import org.jetbrains.jewel.ui.icon.IconKey

/**
 * A container to hold the data for a single item in the Journeys menu.
 *
 * @param iconKey The [IconKey] for the menu item's icon.
 * @param menuText The text to display for the menu item.
 * @param placeholderText Optional placeholder text associated with the menu item.
 * @param onClick A lambda to be invoked when the menu item is clicked.
 * @param enabled Whether the menu item is enabled or disabled.
 * @param addSeparatorAfter If true, a separator will be added after this menu item.
 */
@StabilityInferred(parameters = 0)
data class JourneyMenuItemData(
  val iconKey: IconKey,
  val menuText: String,
  val placeholderText: String? = null,
  val onClick: () -> Unit = {},
  val enabled: Boolean = true,
  val addSeparatorAfter: Boolean = false,
)
