// Stand-in for the IDE's com.android.tools.idea.concurrency.getCoroutineScope extension: the project's coroutine
// scope, as [getCoroutineScope] gives it.
@file:JvmName("ProjectCoroutineScope")
package com.android.tools.idea.concurrency

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

fun Project.getCoroutineScope(): CoroutineScope = getCoroutineScope(this)
