// Stand-in for Android's com.android.ide.common.repository.WellKnownMavenArtifactId: a Maven artifact the tools know
// by name.
package com.android.ide.common.repository

interface WellKnownMavenArtifactId {
  val mavenGroupId: String
  val mavenArtifactId: String
}
