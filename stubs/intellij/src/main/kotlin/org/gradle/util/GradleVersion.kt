// Stand-in for Gradle's org.gradle.util.GradleVersion: a Gradle version number.
package org.gradle.util

class GradleVersion private constructor(val version: String) {
  override fun toString() = "Gradle $version"

  companion object {
    @JvmStatic fun version(version: String): GradleVersion = GradleVersion(version)
  }
}
