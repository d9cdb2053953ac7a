// Stand-in for the IntelliJ Platform's com.intellij.openapi.projectRoots.SdkModificator: the changes made to an SDK,
// applied by commitChanges.
package com.intellij.openapi.projectRoots

import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.vfs.VirtualFile

interface SdkModificator {
  var homePath: String?

  var versionString: String?

  fun removeAllRoots()

  fun addRoot(root: VirtualFile, rootType: OrderRootType)

  fun setSdkAdditionalData(data: SdkAdditionalData?)

  fun commitChanges()
}
