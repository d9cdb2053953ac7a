/*
 * Picks the C highlighter only for a C source file that is not a header; headers such as .h and
 * calls with no file get the C++ highlighter.
 */
package com.android.altlang.cpp.lang

import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class CxxSyntaxHighlighterFactory : SyntaxHighlighterFactory() {
    /**
     * An extension of exactly C counts as C++ here, because FileTypeHelpers maps it to cpp.
     */
    private fun isCSource(file: VirtualFile): Boolean =
        FileTypeHelpers.getLanguageKind(file) == FileTypeHelpers.LanguageKind.C && !FileTypeHelpers.isHeaderFile(file)

    override fun getSyntaxHighlighter(project: Project?, virtualFile: VirtualFile?): SyntaxHighlighter =
        if (virtualFile != null && isCSource(virtualFile)) CxxSyntaxHighlighter.C else CxxSyntaxHighlighter.CXX
}
