// Stand-in for the IntelliJ Platform's com.intellij.openapi.components.ComponentManager.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.util.messages.MessageBus

/** A container of services and a message bus: the application or a project. */
interface ComponentManager : Disposable {
  /** The service registered for [serviceClass] (created on first use), or null when none is. */
  fun <T> getService(serviceClass: Class<T>): T

  fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T?

  val messageBus: MessageBus

  val isDisposed: Boolean

  /** True once this is disposed: the condition that drops queued work for it. */
  val disposed: com.intellij.openapi.util.Condition<*>
    get() = com.intellij.openapi.util.Condition<Any?> { isDisposed }
}
