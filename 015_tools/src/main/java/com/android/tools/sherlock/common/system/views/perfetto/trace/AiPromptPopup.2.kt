package com.android.tools.sherlock.common.system.views.perfetto.trace

import com.android.tools.sherlock.common.system.views.constants.Theme
import com.intellij.openapi.util.IconLoader
import com.intellij.util.ui.launchOnShow
import javax.swing.JButton
import kotlinx.coroutines.flow.StateFlow

/** Shared helpers for buttons that trigger AI actions. */
const val AI_UNAVAILABLE_TOOLTIP = "Sign in or add a model provider to use AI features"

fun createAiButton(text: String): JButton {
  val aiIcon = Theme.Icon.AI_ACTION.get()
  val button = JButton(text, aiIcon).apply {
    // Grey out the icon so a disabled button also looks disabled.
    disabledIcon = IconLoader.getDisabledIcon(aiIcon)
  }
  return button
}

fun JButton.bindToAiAvailability(
  availability: StateFlow<Boolean>,
  availableTooltip: String,
) {
  // Apply the current value right away, because collection starts only once the button is shown.
  bindToAiAvailabilityUpdate(availableTooltip, availability.value)
  launchOnShow("AiButtonAvailability") {
    // StateFlow emits its current value first, so every show resyncs the button.
    availability.collect { available -> bindToAiAvailabilityUpdate(availableTooltip, available) }
  }
}

private fun JButton.bindToAiAvailabilityUpdate(
  availableTooltip: String,
  available: Boolean,
) {
  isEnabled = available
  toolTipText = if (available) availableTooltip else AI_UNAVAILABLE_TOOLTIP
}
