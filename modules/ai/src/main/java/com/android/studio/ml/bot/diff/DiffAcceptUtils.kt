package com.android.studio.ml.bot.diff

import com.android.studio.ml.metrics.AiCodeEditingActionListener
import com.intellij.diff.fragments.LineFragment
import com.intellij.diff.fragments.LineFragmentImpl
import com.intellij.diff.util.Side

/* Helpers of DiffViewerChangeAcceptor and BotDiffUtils.kt (written from their calls). */

/** The document edits that follow are code the assistant generated. */
internal fun setAiCodeGeneration() =
  AiCodeEditingActionListener.setCodeEditingAction(AiCodeEditingActionListener.CodeEditingAction.AI_CODE_GENERATION)

/** This fragment with [sourceSide]'s lines first: as it is for the left side, its sides swapped for the right. */
internal fun LineFragment.normalize(sourceSide: Side): LineFragment =
  if (sourceSide == Side.LEFT) this else LineFragmentImpl(startLine2, endLine2, startLine1, endLine1)

/** The text editor the file of this context is open in, if it is open in one. */
internal val com.android.studio.ml.FileContext.editor: com.intellij.openapi.editor.Editor?
  get() = com.intellij.openapi.project.ProjectManager.getInstance().openProjects.firstNotNullOfOrNull { project ->
    com.intellij.openapi.fileEditor.FileEditorManager.getInstance(project).getEditors(file)
      .filterIsInstance<com.intellij.openapi.fileEditor.TextEditor>().firstOrNull()?.editor
  }
