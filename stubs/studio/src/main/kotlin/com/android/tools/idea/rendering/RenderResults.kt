// Stand-in for the host's com.android.tools.idea.rendering.isSuccess: a render that ended well and drew an image.
package com.android.tools.idea.rendering

import com.android.tools.rendering.RenderResult

fun RenderResult.isSuccess(): Boolean = renderResult.isSuccess() && renderedImage.copy != null
