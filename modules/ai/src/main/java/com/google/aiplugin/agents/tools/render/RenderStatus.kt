package com.google.aiplugin.agents.tools.render

import java.awt.image.BufferedImage

/** Where a render tool call's render stands: not started, running, done with its image, or failed with why. */
sealed class RenderStatus {
  class NotStarted : RenderStatus()

  class InProgress : RenderStatus()

  class Success(val renderedImage: BufferedImage?) : RenderStatus()

  class Fail(val message: String, val throwable: Throwable? = null) : RenderStatus()
}
