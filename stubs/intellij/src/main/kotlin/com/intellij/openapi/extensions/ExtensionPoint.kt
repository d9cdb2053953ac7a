// Stand-in for the IntelliJ Platform's com.intellij.openapi.extensions.ExtensionPoint: the kinds of extension point.
package com.intellij.openapi.extensions

interface ExtensionPoint<T : Any> {
  /** An interface point's extensions implement its class; a bean point's extensions are its class with attributes. */
  enum class Kind { INTERFACE, BEAN_CLASS }
}
