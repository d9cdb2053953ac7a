// Stand-in for the host's com.android.tools.idea.rendering.RenderUtils: clearCache drops what the renderer keeps for
// the given configurations; this host's renderer keeps nothing between renders.
package com.android.tools.idea.rendering

import com.android.tools.configurations.Configuration

object RenderUtils {
  @JvmStatic fun clearCache(configurations: Collection<Configuration>) = Unit
}
