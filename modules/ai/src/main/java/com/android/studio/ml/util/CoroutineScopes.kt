package com.android.studio.ml.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** A scope for work that lives as long as this disposable: it is cancelled when the disposable is disposed. */
fun Disposable.createCoroutineScope(extraContext: CoroutineContext = EmptyCoroutineContext): CoroutineScope {
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + extraContext)
  Disposer.register(this) { scope.cancel("${this@createCoroutineScope} disposed") }
  return scope
}

/** A scope for work that lives as long as [disposable]. */
@JvmName("createCoroutineScopeFor")
fun createCoroutineScope(disposable: Disposable, extraContext: CoroutineContext = EmptyCoroutineContext): CoroutineScope =
  disposable.createCoroutineScope(extraContext)

/** A scope of its own (on the default dispatcher unless [extraContext] names one); its owner cancels it. */
fun createCoroutineScope(extraContext: CoroutineContext = EmptyCoroutineContext): CoroutineScope =
  CoroutineScope(SupervisorJob() + Dispatchers.Default + extraContext)
