package com.android.altlang.lldb

import com.intellij.openapi.components.Service
import java.io.File
import java.nio.file.Path

/** Where this machine's LLDB programs are: the host `lldb-server` that debugs programs started here. */
@Service(Service.Level.APP)
class LldbPathMapper {
  /** The host lldb-server (`-Dlldb.server.path`, else on the PATH); fails when there is none. */
  val lldbServer: Path
    get() {
      System.getProperty("lldb.server.path")?.let { return Path.of(it) }
      val dirs = System.getenv("PATH").orEmpty().split(File.pathSeparator).filter { it.isNotEmpty() }
      val names = listOf("lldb-server") + (30 downTo 14).map { "lldb-server-$it" }
      return names.firstNotNullOfOrNull { name -> dirs.map { File(it, name) }.firstOrNull { it.canExecute() }?.toPath() }
        ?: throw IllegalStateException("No host lldb-server was found on the PATH; install LLDB")
    }
}
