// Stand-in for the IntelliJ Platform's com.intellij.util.EventDispatcher: a list of listeners of one interface and a
// multicaster that calls each of them in turn.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.Proxy
import java.util.EventListener
import java.util.concurrent.CopyOnWriteArrayList

class EventDispatcher<T : EventListener> private constructor(listenerClass: Class<T>) {
  private val listeners = CopyOnWriteArrayList<T>()

  /**
   * In this stub a listener that throws ends the call and the listeners after it are skipped,
   * unlike the platform's EventDispatcher, which logs the error and goes on to the next listener.
   */
  @get:JvmName("multicaster")
  val multicaster: T = listenerClass.cast(
    Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { proxy, method, args ->
      when (method.name) {
        "equals" -> proxy === args?.get(0)
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> "EventDispatcher multicaster"
        else -> { listeners.forEach { method.invoke(it, *(args ?: emptyArray())) }; null }
      }
    }
  )

  fun getMulticaster(): T = multicaster

  fun addListener(listener: T) {
    listeners.add(listener)
  }

  fun addListener(listener: T, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable, Disposable { listeners.remove(listener) })
  }

  fun removeListener(listener: T) {
    listeners.remove(listener)
  }

  companion object {
    @JvmStatic fun <T : EventListener> create(listenerClass: Class<T>): EventDispatcher<T> = EventDispatcher(listenerClass)

    /** A [listenerClass] that calls each listener [listeners] gives at the time of each call. */
    @JvmStatic
    fun <T : EventListener> createMulticaster(listenerClass: Class<T>, listeners: () -> Iterable<T>): T = listenerClass.cast(
      Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { proxy, method, args ->
        when (method.name) {
          "equals" -> proxy === args?.get(0)
          "hashCode" -> System.identityHashCode(proxy)
          "toString" -> "EventDispatcher multicaster"
          else -> { listeners().forEach { method.invoke(it, *(args ?: emptyArray())) }; null }
        }
      }
    )
  }
}
