// Stand-in for the IntelliJ Platform's com.intellij.platform.ide.progress.runWithModalProgressBlocking: runs [action]
// and waits for it (this host shows no modal progress dialog).
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T = runBlocking { action() }
