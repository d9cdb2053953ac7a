// Stand-in for the IntelliJ Platform's com.intellij.openapi.projectRoots.SdkType: a kind of SDK, and which kinds of
// roots its SDKs hold.
package com.intellij.openapi.projectRoots

import com.intellij.openapi.roots.OrderRootType

abstract class SdkType(override val name: String) : SdkTypeId {
  open fun isRootTypeApplicable(type: OrderRootType): Boolean = type == OrderRootType.CLASSES || type == OrderRootType.SOURCES

  override fun toString() = name
}
