// Stand-in for the IntelliJ Platform's com.intellij.platform.ide.progress background progress: this host shows no
// progress bar and runs [action] as it is.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> withBackgroundProgress(project: Project, title: String, cancellable: Boolean = true, action: suspend CoroutineScope.() -> T): T =
  coroutineScope { action() }
