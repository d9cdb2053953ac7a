// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.completion.InsertionContext: the chosen item's place,
// [startOffset] to [tailOffset] of the file's text, when it is inserted.
package com.intellij.codeInsight.completion

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class InsertionContext(val project: Project, val file: PsiFile, val editor: Editor, val startOffset: Int, val tailOffset: Int)
