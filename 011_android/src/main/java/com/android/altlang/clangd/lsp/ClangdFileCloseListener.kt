package com.android.altlang.clangd.lsp

import com.android.altlang.cpp.lang.FileTypeHelpers
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.vfs.VirtualFile

/**
 * Evicts the shared clangd session's per-file state when the last editor of a C++ file closes.
 */
class ClangdFileCloseListener : FileEditorManagerListener {
  override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
    // Only C++ files have per-file session state, so other file types return early.
    if (!FileTypeHelpers.isCxxFile(file)) return
    // Another split/tab editor may still have the file open; only evict on the last close.
    if (source.isFileOpen(file)) return
    // Reached only once no editor still shows the file.
    ClangdSessionManager.getInstance(source.project).onFileClosed(CxxFileKey.of(file))
  }
}
