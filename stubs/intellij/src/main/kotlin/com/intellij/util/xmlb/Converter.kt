// Stand-in for the IntelliJ Platform's com.intellij.util.xmlb.Converter: turns a stored attribute's text into a value
// and back.
package com.intellij.util.xmlb

abstract class Converter<T> {
  abstract fun fromString(value: String): T?

  abstract fun toString(value: T): String?
}
