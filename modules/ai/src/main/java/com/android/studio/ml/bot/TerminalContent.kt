package com.android.studio.ml.bot

import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.intellij.openapi.project.Project

/**
 * The text shown in the terminal that a context drawer row names. The host's terminal tool window is not part of
 * this program's host stand-in, so no terminal's text can be read: null, and the prompt goes without it.
 */
internal fun terminalContent(project: Project, terminal: Attachment.Terminal): String? = null
