// Stand-in for the IDE's startAndroidJavaDebuggerSession (com.android.tools.idea.execution.common.debug.impl.java):
// attaches the IDE's Java debugger to an app process over JDWP. This host has no Java debugger, so the promise is
// rejected with the reason.
package com.android.tools.idea.execution.common.debug.impl.java

import com.android.ddmlib.Client
import com.intellij.debugger.impl.DebuggerSession
import com.intellij.execution.ExecutionException
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

fun startAndroidJavaDebuggerSession(project: Project, client: Client, console: ConsoleView?, detachIsDefault: Boolean): Promise<DebuggerSession> =
  AsyncPromise<DebuggerSession>().apply {
    setError(ExecutionException("This IDE has no Java debugger to attach to process ${client.clientData.pid}"))
  }
