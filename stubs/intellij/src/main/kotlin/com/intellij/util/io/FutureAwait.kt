// Stand-in for the IntelliJ Platform's com.intellij.util.io.await: waits for a Future without blocking a thread.
package com.intellij.util.io

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext

/** The future's value, once it is done. */
suspend fun <T> Future<T>.await(): T =
  if (this is CompletableFuture<T>) (this as CompletableFuture<T>).await() else withContext(Dispatchers.IO) { get() }
