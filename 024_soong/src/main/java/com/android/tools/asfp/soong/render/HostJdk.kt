package com.android.tools.asfp.soong.render

import java.nio.file.Files
import java.nio.file.Path

/**
 * Host JDK discovery. Prefers a build-local `prebuilts/jdk` (newest first), then `java.home`.
 */
object HostJdk {

  // Prebuilt versions newest-first.
  private val JDK_VERSIONS = listOf("jdk25", "jdk21", "jdk17", "jdk11", "jdk8")

  data class Resolution(
    // Absolute JDK home, or null when none was found.
    val jdkDir: Path?,
    // Absolute path to the resolved `javac`, or a bare `javac` when none resolved.
    val javacCommand: String,
    // `JAVA_HOME` for the resolved JDK, or empty when none was found.
    val env: Map<String, String>,
  )

  fun resolve(
    buildTop: Path,
    osName: String = System.getProperty("os.name").orEmpty(),
    osArch: String = System.getProperty("os.arch").orEmpty(),
    javaHome: String? = System.getProperty("java.home"),
  ): Resolution {
    val norm = buildTop.toAbsolutePath().normalize()
    val isWindows = osName.lowercase().let { it.contains("win") && !it.contains("darwin") }
    val javac = if (isWindows) "javac.exe" else "javac"
    val java = if (isWindows) "java.exe" else "java"
    val jdkDir = resolveJdkDir(norm, osName, osArch, javaHome, javac, java)
    // A JDK accepted through `java` alone leaves this as a bare "javac" while JAVA_HOME still
    // points at that JDK.
    val javacCommand =
      jdkDir?.resolve("bin/$javac")?.takeIf { Files.isExecutable(it) }?.toString() ?: "javac"
    // JAVA_HOME is set only when a JDK was found. Otherwise the map is empty.
    val env = if (jdkDir == null) emptyMap() else mapOf("JAVA_HOME" to jdkDir.toString())
    return Resolution(jdkDir = jdkDir, javacCommand = javacCommand, env = env)
  }

  private fun hasJavaTool(jdk: Path, javac: String, java: String): Boolean {
    if (!Files.isDirectory(jdk)) return false
    if (Files.isExecutable(jdk.resolve("bin/$javac"))) return true
    return Files.isExecutable(jdk.resolve("bin/$java"))
  }

  /**
   * Returns the host JDK home for [buildTop], or null when none was found.
   */
  fun findJdkDir(
    buildTop: Path,
    osName: String = System.getProperty("os.name").orEmpty(),
    osArch: String = System.getProperty("os.arch").orEmpty(),
    javaHome: String? = System.getProperty("java.home"),
  ): Path? {
    val isWindows = osName.lowercase().let { it.contains("win") && !it.contains("darwin") }
    val javac = if (isWindows) "javac.exe" else "javac"
    val java = if (isWindows) "java.exe" else "java"
    val norm = buildTop.toAbsolutePath().normalize()
    return resolveJdkDir(norm, osName, osArch, javaHome, javac, java)
  }

  /** The resolved host JDK home, or null when none was found. */
  private fun resolveJdkDir(
    norm: Path,
    osName: String,
    osArch: String,
    javaHome: String?,
    javac: String,
    java: String,
  ): Path? {
    val platformDirs = platformDirCandidates(osName, osArch)
    val prebuiltsJdk = norm.resolve("prebuilts/jdk")
    // Version is the outer loop, so a newer JDK on a fallback platform wins. On arm64 macOS,
    // jdk25/darwin-x86 is chosen over jdk21/darwin-arm64.
    for (version in JDK_VERSIONS) {
      for (platform in platformDirs) {
        val jdk = prebuiltsJdk.resolve(version).resolve(platform)
        if (hasJavaTool(jdk, javac, java)) return jdk
      }
    }
    // A blank java.home counts as absent. A relative one is resolved against the working
    // directory.
    val fromJavaHome = javaHome?.takeIf { it.isNotBlank() }?.let { Path.of(it).toAbsolutePath().normalize() }
    if (fromJavaHome != null && hasJavaTool(fromJavaHome, javac, java)) return fromJavaHome
    return null
  }

  private fun platformDirCandidates(osName: String, osArch: String): List<String> {
    val os = osName.lowercase()
    val arch = osArch.lowercase()
    val isArm = arch.contains("aarch64") || arch.contains("arm64")
    // An unknown or empty OS name yields no candidates, so only java.home is tried.
    return when {
      // Mac is matched before "win" because "darwin" contains "win".
      os.contains("mac") || os.contains("darwin") ->
        if (isArm) listOf("darwin-arm64", "darwin-x86") else listOf("darwin-x86")
      os.contains("linux") -> if (isArm) listOf("linux-arm64", "linux-x86") else listOf("linux-x86")
      os.contains("win") -> listOf("windows-x86")
      else -> emptyList()
    }
  }
}
