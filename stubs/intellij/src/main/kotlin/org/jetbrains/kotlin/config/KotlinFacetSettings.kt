// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.config.KotlinFacetSettings: the facet settings' version.
package org.jetbrains.kotlin.config

class KotlinFacetSettings {
  companion object {
    const val CURRENT_VERSION = 5
  }
}
