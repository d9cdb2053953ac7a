// Stand-in for Android's com.android.tools.module.ModuleDependencies: what a module depends on, as rendering asks.
package com.android.tools.module

import com.android.ide.common.repository.GoogleMavenArtifactId

interface ModuleDependencies {
  fun dependsOn(artifactId: GoogleMavenArtifactId): Boolean

  fun dependsOnAndroidx(): Boolean

  fun getResourcePackageNames(includeExternalLibraries: Boolean): List<String>

  fun findViewClass(fqcn: String): ViewClass?
}
