package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.adapter.DapAdapterDescriptor
import com.android.altlang.dap.core.adapter.DapRequestTarget
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project

object DapSessions {
  /**
   * The arguments a request for [target] is sent with: the adapter's target arguments (pid or program), then
   * [args], then [userOverrides], each later one winning, completed by the adapter for the target's platform.
   */
  fun effectiveRequestArgs(
    descriptor: DapAdapterDescriptor,
    target: DapRequestTarget,
    args: Map<String, Any?>,
    userOverrides: Map<String, Any?>,
  ): MutableMap<String, Any?> = LinkedHashMap<String, Any?>().apply {
    putAll(descriptor.targetRequestArgs(target))
    putAll(args)
    putAll(userOverrides)
    descriptor.completeForPlatform(target, this)
  }

  /** The session's console, where the adapter's output and the user's commands go. */
  fun createConsole(project: Project, prompt: String): ConsoleView = ConsoleViewImpl(project, true)
}
