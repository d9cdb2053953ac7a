package org.melrator.android.cli.target

/** A parsed build target address; [modulePath] is relative to the project root, "" for the root module. */
sealed class TargetAddress {
  abstract val modulePath: String

  /** A whole module: `app`, `libs/core`. */
  data class Module(override val modulePath: String) : TargetAddress()

  /** A named target of a module: `app:test`, `app/androidTest`. */
  data class SubTarget(override val modulePath: String, val targetType: String) : TargetAddress()

  /** A file the module builds: `app:app.apk`, `app/app.apk`. */
  data class ExplicitArtifact(override val modulePath: String, val targetName: String, val artifactKind: ArtifactKind) : TargetAddress()

  /** A module and everything below it: `app/...`. */
  data class Wildcard(override val modulePath: String) : TargetAddress()

  /** One source file of a module: `app/src/main/Foo.kt`. */
  data class SourceFile(override val modulePath: String, val sourceFilePath: String, val isTest: Boolean) : TargetAddress()
}

/** The kinds of files a target can be asked for by name. */
enum class ArtifactKind(val extension: String) {
  APK("apk"),
  AAB("aab"),
  AAR("aar"),
  JAR("jar");

  companion object {
    /** The kind with this extension (lower case), or null. */
    fun fromExtension(extension: String): ArtifactKind? = entries.firstOrNull { it.extension == extension }
  }
}
