package org.melrator.core.dependencies.model

/**
 * What a graph is resolved for: the platform, the JVM target, the Kotlin version and the build
 * types in fallback order. The graph builder reads it as the Gradle attributes that variants are
 * matched against.
 */
data class ResolutionContext(
  val targetPlatform: TargetPlatform = TargetPlatform.JVM,
  val jvmTarget: Int = 17,
  val kotlinVersion: String? = null,
  val activeBuildTypes: List<String> = emptyList(),
  val usage: String = "java-api",
  val gradleApiVersion: String? = null,
) {
  val platform: TargetPlatform get() = targetPlatform
  val targetJvmVersion: Int get() = jvmTarget
  val targetJvmEnvironment: String get() = if (targetPlatform == TargetPlatform.ANDROID) "android" else "standard-jvm"
  val buildType: String? get() = activeBuildTypes.firstOrNull()
  val buildTypeFallbacks: List<String> get() = activeBuildTypes.drop(1)
}
