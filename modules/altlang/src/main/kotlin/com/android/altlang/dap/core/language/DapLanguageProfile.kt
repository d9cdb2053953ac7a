package com.android.altlang.dap.core.language

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.VirtualFile

/**
 * A language that DAP adapters debug, by [id]. A profile names its source files by a `fileExtensions` property
 * (lower case, no dot), which [isDebuggable] reads unless the profile overrides it.
 */
interface DapLanguageProfile {
  val id: String

  /** Whether a line breakpoint in [file] belongs to this language. */
  fun isDebuggable(file: VirtualFile): Boolean {
    val extensions = runCatching { javaClass.getMethod("getFileExtensions").invoke(this) as? Collection<*> }.getOrNull()
    return file.extension?.lowercase()?.let { extensions?.contains(it) } == true
  }

  companion object {
    val EP_NAME: ExtensionPointName<DapLanguageProfile> = ExtensionPointName.create("com.android.altlang.dap.languageProfile")
  }
}
