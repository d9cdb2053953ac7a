package com.android.studio.ml.bot

/** The chat's attachment preparer: the attachments go as they are, so it holds nothing to free. */
class OptimizingQueryAttachmentPreparer : QueryAttachmentPreparer {
  override fun dispose() {}
}
