// Stand-in for the IDE's com.android.tools.idea.concurrency.getCoroutineScope: the project's coroutine scope, cancelled
// when the project closes.
package com.android.tools.idea.concurrency

import com.intellij.openapi.project.Project
import com.intellij.serviceContainer.ComponentManagerImpl
import kotlinx.coroutines.CoroutineScope

fun getCoroutineScope(project: Project): CoroutineScope = (project as ComponentManagerImpl).coroutineScope
