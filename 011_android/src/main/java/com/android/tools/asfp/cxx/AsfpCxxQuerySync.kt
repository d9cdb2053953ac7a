package com.android.tools.asfp.cxx

import com.intellij.openapi.vfs.VirtualFile

/**
 * Case-sensitive match; a file with no extension is never Rust.
 */
fun isRustFile(file: VirtualFile): Boolean {
    val ext = file.extension ?: return false
    return ext == "rs" || ext == "rast"
}
