// Stand-in for the host's com.android.tools.idea.common.model.DisplaySettings: how a model is named on the design
// surface.
package com.android.tools.idea.common.model

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DisplaySettings(name: String? = null) {
  val modelDisplayName: StateFlow<String?> = MutableStateFlow(name)
}
