package com.android.tools.sherlock.common.ai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Indicates whether an editor tab is currently visible to the user */
@Serializable
enum class TabPlacement {
  /**
   * Lowercase names are what serialized tool output carries.
   */
  @SerialName("visible")
  VISIBLE,

  @SerialName("background")
  BACKGROUND,
}
