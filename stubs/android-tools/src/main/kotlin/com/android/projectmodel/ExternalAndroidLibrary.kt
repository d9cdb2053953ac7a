// Stand-in for Android's com.android.projectmodel.ExternalAndroidLibrary: an Android library (an AAR) a module depends
// on, with its manifest, resources and R symbols.
package com.android.projectmodel

import com.android.ide.common.util.PathString

interface ExternalAndroidLibrary {
  val address: String
  val location: PathString?
  val manifestFile: PathString?
  val packageName: String?
  val resFolder: RecursiveResourceFolder?
  val assetsFolder: PathString?
  val symbolFile: PathString?
  val hasResources: Boolean

  fun libraryName(): String
}
