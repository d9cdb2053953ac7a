// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.ApplicationInfo: the running product's
// version, from the system properties idea.version.full and idea.build.number (its name from idea.version.name).
package com.intellij.openapi.application

import com.intellij.openapi.util.BuildNumber

class ApplicationInfo private constructor() {
  val fullVersion: String get() = System.getProperty("idea.version.full") ?: "1.0"

  /** The version as major.minor.micro.patch, e.g. 1.0.0.0. */
  val strictVersion: String get() = (fullVersion.split('.') + List(4) { "0" }).take(4).joinToString(".")

  /** The product's name as shown to the user, from the system property idea.version.name. */
  fun getVersionName(): String = System.getProperty("idea.version.name") ?: "IDE"

  /** [getVersionName] as Kotlin callers read the platform's getter. */
  @get:JvmName("versionName")
  val versionName: String get() = getVersionName()

  val build: BuildNumber get() = BuildNumber.fromString(System.getProperty("idea.build.number") ?: "AI-1.0") ?: BuildNumber("AI", 1, 0)

  companion object {
    private val instance = ApplicationInfo()

    @JvmStatic fun getInstance(): ApplicationInfo = instance
  }
}
