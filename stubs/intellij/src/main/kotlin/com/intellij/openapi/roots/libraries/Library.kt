// Stand-in for the IntelliJ Platform's com.intellij.openapi.roots.libraries.Library: a library of the project model
// and the URLs of its roots.
package com.intellij.openapi.roots.libraries

import com.intellij.openapi.roots.OrderRootType

interface Library {
  val name: String?

  fun getUrls(rootType: OrderRootType): Array<String>
}
