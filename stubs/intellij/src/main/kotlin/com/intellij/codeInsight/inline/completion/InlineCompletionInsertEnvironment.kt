// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.inline.completion.InlineCompletionInsertEnvironment:
// where an accepted suggestion went in.
package com.intellij.codeInsight.inline.completion

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

class InlineCompletionInsertEnvironment(val editor: Editor, val file: PsiFile, val insertedRange: TextRange)
