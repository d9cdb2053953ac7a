// Stand-in for the IntelliJ Platform's com.intellij.openapi.projectRoots.Sdk: a JDK or another SDK, by name, type and
// home folder, with its roots.
package com.intellij.openapi.projectRoots

import com.intellij.openapi.roots.RootProvider

interface Sdk {
  val name: String

  val sdkType: SdkTypeId

  val homePath: String?

  val versionString: String?

  val rootProvider: RootProvider

  val sdkAdditionalData: SdkAdditionalData?

  /** A copy to change; its commitChanges writes the changes back to this SDK. */
  val sdkModificator: SdkModificator
}
