package com.android.altlang.dap.lldbbuiltin

import com.android.altlang.dap.core.adapter.DapAdapterDescriptor
import java.io.File

/**
 * LLDB's own DAP adapter, `lldb-dap` (named `lldb-vscode` in older LLDB releases), found on the PATH, or at the
 * path given by the system property `lldb.dap.path`.
 */
class LldbBuiltinAdapterDescriptor : DapAdapterDescriptor {
  override val id: String = "lldb-dap"
  override val displayName: String = "LLDB-DAP"
  override val consolePrompt: String = "(lldb) "
  override val languageIds: Set<String> = setOf("cpp", "rust")

  override fun adapterCommand(): List<String> = listOf(findAdapter() ?: error("lldb-dap was not found on the PATH; install LLDB"))

  companion object {
    private val NAMES = listOf("lldb-dap") + (25 downTo 10).map { "lldb-dap-$it" } + "lldb-vscode" + (25 downTo 10).map { "lldb-vscode-$it" }

    /** The adapter program: the `lldb.dap.path` property, else the first known name on the PATH. */
    fun findAdapter(): String? {
      System.getProperty("lldb.dap.path")?.let { return it }
      val dirs = System.getenv("PATH").orEmpty().split(File.pathSeparator).filter { it.isNotEmpty() }
      return NAMES.firstNotNullOfOrNull { name -> dirs.map { File(it, name) }.firstOrNull { it.canExecute() }?.path }
    }
  }
}
