// Stand-in for the IDE's com.android.tools.idea.concurrency coroutine-scope helpers: a scope cancelled when its
// disposable is disposed.
package com.android.tools.idea.concurrency

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

fun createCoroutineScope(disposable: Disposable, context: CoroutineContext = EmptyCoroutineContext): CoroutineScope =
  CoroutineScope(SupervisorJob() + context).also { scope -> Disposer.register(disposable) { scope.cancel() } }

@JvmName("createCoroutineScopeOf")
fun Disposable.createCoroutineScope(context: CoroutineContext = EmptyCoroutineContext): CoroutineScope =
  createCoroutineScope(this, context)
