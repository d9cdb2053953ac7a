// Stand-in for the Android plug-in's org.jetbrains.android.facet.ResourceFolderManager: a facet's resource folders,
// re-read on request (this host keeps no resource folder listeners).
package org.jetbrains.android.facet

class ResourceFolderManager private constructor(val facet: AndroidFacet) {
  fun checkForChanges() {}

  companion object {
    @JvmStatic fun getInstance(facet: AndroidFacet): ResourceFolderManager = ResourceFolderManager(facet)
  }
}
