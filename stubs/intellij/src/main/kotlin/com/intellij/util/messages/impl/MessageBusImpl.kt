// Stand-in for the IntelliJ Platform's com.intellij.util.messages.impl.MessageBusImpl.
package com.intellij.util.messages.impl

import com.intellij.ide.plugins.PluginSet
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.serviceContainer.ComponentManagerImpl
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.messages.Topic
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The bus of the application or of a project. A message reaches the listeners the plugin.xml files declare for
 * the topic's listener interface, the subscribers of this bus, then the buses of the open projects (children).
 */
class MessageBusImpl(
  private val owner: ComponentManagerImpl,
  private val declaredListeners: List<PluginSet.ListenerDecl>,
  private val parent: MessageBusImpl?,
) : MessageBus {
  private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()
  private val children = CopyOnWriteArrayList<MessageBusImpl>()
  private val declaredInstances = HashMap<String, List<Any>>()

  init {
    parent?.children?.add(this)
  }

  override fun connect(): MessageBusConnection = Connection()

  override fun connect(parentDisposable: Disposable): MessageBusConnection =
    connect().also { Disposer.register(parentDisposable, it) }

  /**
   * Makes a new proxy on each call, and proxies compare by identity, so two publishers of one
   * topic are never equal; the platform caches one publisher per topic.
   */
  @Suppress("UNCHECKED_CAST")
  override fun <L : Any> syncPublisher(topic: Topic<L>): L =
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
      if (method.declaringClass == Any::class.java) {
        when (method.name) {
          "equals" -> proxy === args[0]
          "hashCode" -> System.identityHashCode(proxy)
          else -> "Publisher($topic)"
        }
      }
      else {
        for (handler in handlers(topic)) {
          try {
            method.invoke(handler, *(args ?: emptyArray()))
          }
          catch (e: InvocationTargetException) {
            System.err.println("Listener $handler of $topic failed: ${e.targetException}")
            e.targetException.printStackTrace()
          }
        }
        null
      }
    } as L

  private fun handlers(topic: Topic<*>): List<Any> =
    declared(topic.listenerClass) + subscribers.filter { it.first === topic }.map { it.second } + children.flatMap { it.handlers(topic) }

  private fun declared(listenerClass: Class<*>): List<Any> = synchronized(declaredInstances) {
    declaredInstances.getOrPut(listenerClass.name) {
      declaredListeners.filter { it.topic == listenerClass.name }.mapNotNull {
        runCatching { owner.instantiate(Class.forName(it.className, true, listenerClass.classLoader)) }
          .onFailure { e -> System.err.println("Cannot create listener ${it.className}: $e") }
          .getOrNull()
      }
    }
  }

  fun dispose() {
    parent?.children?.remove(this)
    subscribers.clear()
  }

  private inner class Connection : MessageBusConnection {
    private val mine = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    override fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
      val subscription = Pair<Topic<*>, Any>(topic, handler)
      mine += subscription
      subscribers += subscription
    }

    override fun disconnect() {
      subscribers.removeAll(mine.toSet())
      mine.clear()
    }
  }
}
