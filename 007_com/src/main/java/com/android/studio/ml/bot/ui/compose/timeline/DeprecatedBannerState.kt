package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Shown holds a MutableState so dismissal can be recorded without creating a new Shown.
 */
sealed interface DeprecatedBannerState {
  // No banner should be displayed.
  data object None : DeprecatedBannerState

  // A banner should be displayed, together with its dismissed state.
  data class Shown(val dismissed: MutableState<Boolean> = mutableStateOf(false)) :
    DeprecatedBannerState
}
