// Stand-in for the IntelliJ Platform's com.intellij.openapi.projectRoots.SdkTypeId: the kind of an SDK, by name.
package com.intellij.openapi.projectRoots

interface SdkTypeId {
  val name: String
}
