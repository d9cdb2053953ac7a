package com.android.tools.sherlock.common.system.utils

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.ArrayList

object Events {

  interface Listener {
    /**
     * Called when a failure occurs in a component capable of firing events to the attached
     * listeners.
     *
     * @param t the error which occurred.
     */
    fun onFailure(t: Throwable) {}
  }

  /**
   * A collection of [Listener]s which can be used to iterate or invoke all the managed listeners.
   */
  interface ListenerCollection<T : Listener> {

    /** Add a [Listener] to the listener collection. */
    fun addListener(listener: T)

    /** Remove a [Listener] from the listener collection. */
    fun removeListener(listener: T)

    /** Remove all [Listener]s from the listener collection. */
    fun removeAllListeners()

    /**
     * Returns a listener object which will forward calls to all [Listener]s added to this
     * collection.
     */
    fun fire(): T
  }

  /**
   * @return a [ListenerCollection] for the given [Listener] type [T].
   */
  fun <T : Listener> newListenerCollection(listenerClass: Class<T>): ListenerCollection<T> {
    val collectionImpl = ListenerCollectionImpl<T>()
    // The collection is the invocation handler of the proxy; the proxy is handed back to the
    // collection afterwards so that it can be returned from fire().
    val proxyInstance =
      Proxy.newProxyInstance(
        Events::class.java.classLoader,
        arrayOf(listenerClass),
        collectionImpl,
      )
    return collectionImpl.withProxy(listenerClass.cast(proxyInstance))
  }

  /**
   * List that implements the [ListenerCollection] interface and will forward invocations to the
   * contained listeners. Calls to any object returned by [fire] instead forward the call to all
   * listeners contained in the collection.
   */
  private class ListenerCollectionImpl<T : Listener> :
    ArrayList<T>(), InvocationHandler, ListenerCollection<T> {

    /**
     * Set once by withProxy in newListenerCollection. Calling fire before that throws.
     */
    private lateinit var proxy: T

    /** Sets the created [proxy] to this collection in order to return it from [fire]. */
    fun withProxy(newProxy: T): ListenerCollectionImpl<T> = this.apply { proxy = newProxy }

    override fun fire(): T = proxy

    /**
     * A snapshot is taken under the lock and listeners are called outside it, so a listener may
     * add or remove listeners during dispatch. Always returns null, so listener methods are
     * expected to return nothing.
     */
    override fun invoke(proxy: Any, method: Method, args: Array<out Any>?): Any? {
      val data =
        synchronized(this) {
          if (isEmpty()) {
            return null
          }
          toArray()
        }
      // Listeners run in insertion order, and one added twice is called twice. An exception from
      // one listener, wrapped by reflection, stops the remaining ones.
      for (entry in data) {
        // args is null for methods without parameters.
        method.invoke(entry, *(args ?: emptyArray()))
      }
      return null
    }

    override fun addListener(listener: T) {
      synchronized(this) { super.add(listener) }
    }

    override fun removeListener(listener: T) {
      // Removes only the first occurrence of a listener that was added more than once.
      synchronized(this) { super.remove(listener) }
    }

    override fun removeAllListeners() {
      synchronized(this) { super.clear() }
    }
  }
}
