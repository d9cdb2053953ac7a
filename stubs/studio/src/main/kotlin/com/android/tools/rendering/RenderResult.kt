// Stand-in for the host's com.android.tools.rendering.RenderResult: what one render of a preview gave: how it ended, its
// logged problems and its image, the views it gave (its root views) and what it ran in.
package com.android.tools.rendering

import com.android.ide.common.rendering.api.Result
import com.android.ide.common.rendering.api.ViewInfo
import java.awt.image.BufferedImage

class RenderResult(val renderResult: Result, val logger: RenderLogger, val renderedImage: Image, val rootViews: List<ViewInfo> = emptyList(),
                   val renderContext: RenderContext? = null) {
  /** The rendered picture; [copy] is a copy of it, null when nothing was drawn. */
  class Image(private val image: BufferedImage?) {
    val copy: BufferedImage?
      get() = image?.let { BufferedImage(it.colorModel, it.copyData(null), it.isAlphaPremultiplied, null) }
  }
}
