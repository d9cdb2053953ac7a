// Stand-in for the IDE's com.android.tools.idea.res.StudioResourceRepositoryManager: a facet's resource repositories
// (this host builds none, so there is nothing to reset).
package com.android.tools.idea.res

import org.jetbrains.android.facet.AndroidFacet

class StudioResourceRepositoryManager private constructor(val facet: AndroidFacet) {
  fun resetAllCaches() {}

  fun resetResources() {}

  companion object {
    @JvmStatic fun getInstance(facet: AndroidFacet): StudioResourceRepositoryManager = StudioResourceRepositoryManager(facet)
  }
}
