// Stand-in for the Android plug-in's org.jetbrains.android.augment.AndroidInternalRClass: the light `com.android.internal.R`
// class of a platform SDK, whose light file is named after the SDK.
package org.jetbrains.android.augment

import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile

object AndroidInternalRClass {
  /** The light file of [sdk]'s internal R class. */
  @JvmStatic
  fun fileName(sdk: Sdk): String = "R.java (com.android.internal, ${sdk.name})"

  /** Whether [file] is the light file of [sdk]'s internal R class. */
  @JvmStatic
  fun isAndroidInternalR(file: VirtualFile, sdk: Sdk): Boolean = file is LightVirtualFile && file.name == fileName(sdk)
}
