// Stand-in for the IntelliJ Platform's com.intellij.util.messages.MessageBusConnection.
package com.intellij.util.messages

import com.intellij.openapi.Disposable

interface MessageBusConnection : SimpleMessageBusConnection, Disposable {
  override fun <L : Any> subscribe(topic: Topic<L>, handler: L)

  override fun disconnect()

  override fun dispose() = disconnect()
}
