// Stand-in for the IntelliJ Platform's com.intellij.util.Url: a web address.
package com.intellij.util

interface Url {
  /** The address of [subPath] under this one. */
  fun resolve(subPath: String): Url

  fun toExternalForm(): String
}
