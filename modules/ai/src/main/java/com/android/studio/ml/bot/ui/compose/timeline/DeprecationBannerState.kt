package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.android.studio.ml.deprecation.DeprecationPolicy
import com.android.studio.ml.deprecation.DeprecationPolicy.DeprecationStatus

/** The banner over the timeline that tells that this version is old or no longer supported. */
sealed interface DeprecationBannerState {
  data object None : DeprecationBannerState

  /** A banner for [deprecationPolicy] that stays. */
  open class Shown(val deprecationPolicy: DeprecationPolicy) : DeprecationBannerState {
    /** A banner that the user can close; [dismissed] records it without a new state. */
    class Dismissible(deprecationPolicy: DeprecationPolicy, val dismissed: MutableState<Boolean> = mutableStateOf(false)) :
      Shown(deprecationPolicy)
  }

  companion object {
    /** An unsupported version's banner stays, a deprecated one's can be closed; a supported version shows none. */
    fun fromDeprecationPolicy(policy: DeprecationPolicy): DeprecationBannerState =
      when (policy.status) {
        DeprecationStatus.UNSUPPORTED -> Shown(policy)
        DeprecationStatus.DEPRECATED -> Shown.Dismissible(policy)
        DeprecationStatus.SUPPORTED -> None
      }
  }
}
