// Stand-in for the IntelliJ Platform's com.intellij.util.messages.MessageBus.
package com.intellij.util.messages

import com.intellij.openapi.Disposable

interface MessageBus {
  fun connect(): MessageBusConnection

  /** A connection that is disconnected when [parentDisposable] is disposed. */
  fun connect(parentDisposable: Disposable): MessageBusConnection

  /** A connection that is disconnected when [scope] completes. */
  fun connect(scope: kotlinx.coroutines.CoroutineScope): MessageBusConnection =
    connect().also { connection -> scope.coroutineContext[kotlinx.coroutines.Job]?.invokeOnCompletion { connection.disconnect() } }

  /** A listener that hands each call to every subscriber of [topic], at once, on this thread. */
  fun <L : Any> syncPublisher(topic: Topic<L>): L
}
