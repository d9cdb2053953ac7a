// Stand-in for the IDE's com.android.tools.idea.concurrency.AndroidCoroutineScope: a scope cancelled with its disposable.
package com.android.tools.idea.concurrency

import com.intellij.openapi.Disposable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

@Suppress("FunctionName")
fun AndroidCoroutineScope(disposable: Disposable, context: CoroutineContext = EmptyCoroutineContext): CoroutineScope =
  createCoroutineScope(disposable, Dispatchers.Default + context)
