package com.android.altlang.dap.jdwp

import com.intellij.debugger.impl.DebuggerSession
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project

/** A JVM process the Java debugger can attach to over JDWP, next to a native session on the same process. */
interface JdwpTargetConnector {
  /** The process as the user knows it. */
  val displayName: String

  /** Attaches the IDE's Java debugger; the session lives until [parentDisposable] is disposed or it ends. */
  suspend fun connectJavaDebugger(project: Project, parentDisposable: Disposable): DebuggerSession
}
