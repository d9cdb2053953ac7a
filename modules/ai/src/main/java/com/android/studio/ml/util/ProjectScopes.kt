package com.android.studio.ml.util

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.plus

/** Holds the scope of work that lives as long as the project (or the application): cancelled when it closes. */
@Service(Service.Level.APP, Service.Level.PROJECT)
internal class ScopeHolder(val scope: CoroutineScope)

/** The project's scope. */
fun getCoroutineScope(project: Project): CoroutineScope = project.service<ScopeHolder>().scope

/** The application's scope. */
fun getCoroutineScope(): CoroutineScope = getApplicationScope()

fun getApplicationScope(): CoroutineScope = ApplicationManager.getApplication().service<ScopeHolder>().scope

/** The project's scope, where a failing coroutine is logged instead of failing its caller. */
fun getSafeCoroutineScope(project: Project): CoroutineScope = getCoroutineScope(project) + loggingHandler

/** The application's scope, where a failing coroutine is logged. */
fun getSafeCoroutineScope(): CoroutineScope = getApplicationScope() + loggingHandler

private val loggingHandler = CoroutineExceptionHandler { _, throwable ->
  Logger.getInstance(ScopeHolder::class.java).warn("Coroutine failed", throwable)
}
