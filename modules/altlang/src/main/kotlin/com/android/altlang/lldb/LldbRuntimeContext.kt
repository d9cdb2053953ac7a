package com.android.altlang.lldb

import com.intellij.openapi.project.Project

/** What is known only when a session starts: the project, the lldb-server socket URL to connect to, and its working directory. */
data class LldbRuntimeContext(val project: Project?, val socketUrl: String?, val platformWorkingDirectory: String?)
