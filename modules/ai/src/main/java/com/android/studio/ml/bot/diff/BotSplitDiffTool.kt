package com.android.studio.ml.bot.diff

import com.intellij.diff.DiffContext
import com.intellij.diff.FrameDiffTool
import com.intellij.diff.requests.DiffRequest

/** Shows the assistant's proposals ([BotSimpleDiffRequest]) in a [BotSplitDiffViewer] (the viewer's missing tool). */
class BotSplitDiffTool : FrameDiffTool {
  override fun canShow(context: DiffContext, request: DiffRequest): Boolean = request is BotSimpleDiffRequest

  override fun createComponent(context: DiffContext, request: DiffRequest): FrameDiffTool.DiffViewer = BotSplitDiffViewer(context, request)
}
