package com.android.altlang.dap.jdwp

import com.intellij.debugger.impl.DebuggerSession
import com.intellij.execution.ExecutionException
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer

/**
 * The Java debugger [session] once its JVM connection exists; it is stopped when [parentDisposable] is disposed.
 * Without a connection the attach of [displayName] failed.
 */
fun awaitJdwpVmCreated(session: DebuggerSession, displayName: String, parentDisposable: Disposable): DebuggerSession {
  val process = session.process ?: throw ExecutionException("The Java debugger did not connect to $displayName")
  Disposer.register(parentDisposable) { process.stop(false) }
  return session
}
