// Stand-in for the IntelliJ Platform's com.intellij.openapi.components.ComponentManagerEx.
package com.intellij.openapi.components

/** A container whose services can be replaced. */
interface ComponentManagerEx {
  /** Makes [instance] the service for [serviceInterface] from now on. */
  fun <T : Any> replaceRegularServiceInstance(serviceInterface: Class<T>, instance: T)
}
