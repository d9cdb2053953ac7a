// Stand-in for Android's com.android.ide.common.repository.GoogleMavenArtifactId: the artifacts of Google's Maven
// repository the tools know (the callers here name none).
package com.android.ide.common.repository

enum class GoogleMavenArtifactId(override val mavenGroupId: String, override val mavenArtifactId: String) : WellKnownMavenArtifactId
