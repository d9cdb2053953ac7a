package com.android.altlang.clangd.lsp

import com.android.altlang.cpp.lang.FileTypeHelpers
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Returns true iff [file] is a C/C++ source or header. */
fun FileTypeHelpers.isCxxFile(file: VirtualFile): Boolean = getLanguageKind(file) != null

/** Returns true iff [file] is a C/C++ document that this plugin should forward to clangd. */
fun matchCxxDocument(file: VirtualFile): Boolean = FileTypeHelpers.isCxxFile(file)

/** Overload accepting a [project], which is not used. */
fun matchCxxDocument(file: VirtualFile, project: Project): Boolean = matchCxxDocument(file)
