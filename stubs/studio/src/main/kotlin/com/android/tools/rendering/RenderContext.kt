// Stand-in for the host's com.android.tools.rendering.RenderContext: what a render ran in (its configuration).
package com.android.tools.rendering

import com.android.tools.configurations.Configuration

class RenderContext(val configuration: Configuration)
