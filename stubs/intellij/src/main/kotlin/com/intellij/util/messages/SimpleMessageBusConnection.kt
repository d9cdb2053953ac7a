// Stand-in for the IntelliJ Platform's com.intellij.util.messages.SimpleMessageBusConnection: a message bus
// connection that is ended by disconnecting it.
package com.intellij.util.messages

interface SimpleMessageBusConnection {
  fun <L : Any> subscribe(topic: Topic<L>, handler: L)

  fun disconnect()
}
