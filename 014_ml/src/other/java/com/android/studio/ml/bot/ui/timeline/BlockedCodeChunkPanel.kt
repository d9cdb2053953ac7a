/*
 * Shows a blocked code chunk as an info banner with a fixed localized message instead of the code.
 * The banner is set as the panel's content once, at construction, so displaying the chunk only has
 * to revalidate and repaint.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.MessageChunk
import com.android.studio.ml.bot.ui.BannerPanel
import com.android.studio.ml.util.revalidateAndRepaint
import com.intellij.openapi.Disposable
import com.intellij.util.concurrency.annotations.RequiresEdt

class BlockedCodeChunkPanel(disposable: Disposable) :
  ChunkPanel<MessageChunk.BlockedCodeMessageChunk>(disposable) {

  override fun isOpaque(): Boolean = false

  @RequiresEdt
  override fun displayChunk() {
    revalidateAndRepaint(this)
  }

  init {
    val bannerPanel =
      BannerPanel.createInfoVariant(
        disposable = disposable,
        message = SmlBundle.message("sml.studiobot.timeline.blocked.code.html"),
      )
    setContent(bannerPanel)
  }
}
