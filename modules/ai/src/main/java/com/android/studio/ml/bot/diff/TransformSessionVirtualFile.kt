package com.android.studio.ml.bot.diff

import com.intellij.diff.editor.ChainDiffVirtualFile

/** The editor tab's file of a transform session: its diff editor shows the session's current entry (written from its callers). */
class TransformSessionVirtualFile(session: TransformSession) :
  ChainDiffVirtualFile(session, session.getOrNull(0)?.transformResult?.displayQuery ?: "Transform")
