/*
 * Returns an icon for PsiFiles whose extension FileTypeHelpers recognizes, and null for any other
 * element or extension.
 */
package com.android.altlang.cpp.lang

import com.intellij.ide.IconProvider
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.Iconable
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import javax.swing.Icon

/**
 * Provides C/C++ file icons.
 */
class FileIconProvider : IconProvider(), DumbAware {
    override fun getIcon(element: PsiElement, @Iconable.IconFlags flags: Int): Icon? {
        val file = element as? PsiFile ?: return null
        val vFile = file.viewProvider.virtualFile
        val kind = FileTypeHelpers.getLanguageKind(vFile) ?: return null
        // The header check runs before the kind check, so C and C++ headers (.h, .hpp) share one
        // icon.
        if (FileTypeHelpers.isHeaderFile(vFile)) return CxxIcons.H
        // No else branch is needed because both LanguageKind values are covered.
        return when (kind) {
            FileTypeHelpers.LanguageKind.C -> CxxIcons.C
            FileTypeHelpers.LanguageKind.CPP -> CxxIcons.Cpp
        }
    }
}
