// Stand-in for the IntelliJ Platform's com.intellij.openapi.projectRoots.JavaSdk: the JDK SDK type; a JDK's version is
// read from the `release` file of its home folder.
package com.intellij.openapi.projectRoots

import com.intellij.openapi.projectRoots.impl.ProjectJdkImpl
import java.nio.file.Files
import java.nio.file.Path

open class JavaSdk protected constructor() : SdkType("JavaSDK") {
  fun createJdk(jdkName: String, home: String): Sdk = ProjectJdkImpl(jdkName, this, home, getVersionString(home))

  /** "java version \"21.0.1\"" from JAVA_VERSION in `<home>/release`, or null. */
  fun getVersionString(sdkHome: String): String? {
    val release = Path.of(sdkHome, "release")
    if (!Files.isRegularFile(release)) return null
    val version = Files.readAllLines(release).firstOrNull { it.startsWith("JAVA_VERSION=") }?.substringAfter('=')?.trim('"') ?: return null
    return "java version \"$version\""
  }

  companion object {
    private val instance = JavaSdk()

    @JvmStatic fun getInstance(): JavaSdk = instance
  }
}
