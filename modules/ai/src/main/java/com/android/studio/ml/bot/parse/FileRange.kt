package com.android.studio.ml.bot.parse

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

/** A [range] of a [file]'s text. */
data class FileRange(val file: PsiFile, val range: TextRange)
