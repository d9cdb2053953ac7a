package com.android.tools.asfp.cxx

import com.android.altlang.clangd.lsp.isCxxFile
import com.android.altlang.cpp.lang.FileTypeHelpers
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.vfs.VirtualFile

/**
 * A [FileEditorManagerListener] that notifies [AsfpCxxQuerySync] when C/C++ or Rust files are
 * opened, and when a C/C++ file is no longer open in any editor.
 */
class AsfpCxxFileEditorListener : FileEditorManagerListener {
  override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
    val isCxx = FileTypeHelpers.isCxxFile(file)
    // The Rust check runs only for files that are not C/C++.
    val isRust = !isCxx && isRustFile(file)
    if (!isCxx && !isRust) return

    AsfpCxxQuerySync.getInstance(source.project).onFileOpened(file)
  }

  override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
    // Rust files get no close notification.
    if (!FileTypeHelpers.isCxxFile(file)) return
    // The sync is notified only when the last editor showing the file closes.
    if (source.isFileOpen(file)) return

    AsfpCxxQuerySync.getInstance(source.project).onFileClosed(file)
  }
}
