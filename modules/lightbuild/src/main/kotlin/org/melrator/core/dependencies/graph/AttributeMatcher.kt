package org.melrator.core.dependencies.graph

import org.melrator.core.dependencies.metadata.GradleModuleMetadataParser

/**
 * Gradle's variant matching, plainly: a variant is compatible when each requested attribute it
 * also declares has the same value (the JVM version may be lower; a build type may be one of the
 * fallbacks). Of the compatible variants the one matching the most requested attributes wins.
 */
object AttributeMatcher {
  private const val JVM_VERSION = "org.gradle.jvm.version"
  private const val BUILD_TYPE = "com.android.build.api.attributes.BuildTypeAttr"
  private const val USAGE = "org.gradle.usage"

  fun match(
    requested: Map<String, String>,
    candidates: List<GradleModuleMetadataParser.Variant>,
    buildTypeFallbacks: List<String>,
  ): GradleModuleMetadataParser.Variant? =
    candidates
      .filter { v -> requested.all { (k, want) -> v.attributes[k]?.let { compatible(k, want, it, buildTypeFallbacks) } ?: true } }
      .maxByOrNull { v -> requested.keys.count { it in v.attributes } }

  private fun compatible(key: String, want: String, have: String, fallbacks: List<String>): Boolean =
    when (key) {
      JVM_VERSION -> (have.toIntOrNull() ?: 0) <= (want.toIntOrNull() ?: Int.MAX_VALUE)
      BUILD_TYPE -> have == want || have in fallbacks
      // An API request can use a runtime variant, as Gradle allows.
      USAGE -> have == want || (want.endsWith("-api") && have == want.removeSuffix("-api") + "-runtime")
      else -> have == want
    }
}
