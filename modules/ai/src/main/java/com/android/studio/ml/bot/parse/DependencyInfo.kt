package com.android.studio.ml.bot.parse

/** The Gradle configurations a dependency line of a build file can name. */
enum class DependencyType(val gradleName: String) {
  IMPLEMENTATION("implementation"),
  API("api"),
  COMPILE_ONLY("compileOnly"),
  RUNTIME_ONLY("runtimeOnly"),
  TEST_IMPLEMENTATION("testImplementation"),
  ANDROID_TEST_IMPLEMENTATION("androidTestImplementation"),
  KAPT("kapt"),
  KSP("ksp"),
}

/** A dependency ([coordinate], e.g. `a:b:1.0`) that an answer suggests adding under [type]. */
data class DependencyInfo(val coordinate: String, val type: DependencyType)
