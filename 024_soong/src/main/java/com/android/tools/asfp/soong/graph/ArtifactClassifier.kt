package com.android.tools.asfp.soong.graph

/** Classifies `out/soong/.intermediates/...` jdeps paths into [ArtifactKind]s. */
object ArtifactClassifier {
  /**
   * The trailing slash is part of the prefix, so the split starts at the first directory below the
   * intermediates root.
   */
  private const val INTERMEDIATES = "out/soong/.intermediates/"

  data class OutputPath(
    /** The producing module's directory name, with any `prebuilt_` prefix stripped. */
    val producer: String,
    val variant: Variant?,
    /** Path below the variant directory (or, for genrule-made paths, starting at `gen/`). */
    val rest: String,
  )

  /** Variant directory names. */
  private val VARIANT =
    Regex("android_common(_.+)?|(linux_glibc|darwin|windows)_common|(android|linux_glibc|linux_bionic|linux_musl|darwin|windows)_(arm64|arm|x86_64|x86|riscv64)(_.+)?")

  /** Null outside the intermediates tree or when unparsable; `variant` null for a genrule-made file. */
  fun parse(path: String): OutputPath? {
    if (!path.startsWith(INTERMEDIATES)) return null
    val parts = path.substring(INTERMEDIATES.length).split('/')
    // The segment before the first variant directory names the producer.
    for (i in 1 until parts.size - 1) {
      if (!VARIANT.matches(parts[i])) continue
      return OutputPath(stripPrebuilt(parts[i - 1]), Variant(parts[i]), parts.subList(i + 1, parts.size).joinToString("/"))
    }
    // Otherwise the segment before the first `gen` directory names the producer.
    for (i in 1 until parts.size - 1) {
      // This is reached only when no variant directory matched, and rest keeps the leading `gen/`
      // for the `gen/` checks below.
      if (parts[i] != "gen") continue
      return OutputPath(stripPrebuilt(parts[i - 1]), null, parts.subList(i, parts.size).joinToString("/"))
    }
    // No variant or `gen` directory.
    return null
  }

  /** [rest] is the output's path as in [OutputPath.rest]. */
  fun jarKind(rest: String): ArtifactKind = when {
    // The first matching branch wins, so order matters: a `.stubs.jar` under `javac/` is
    // classified as LOCAL_CLASSES_JAR, not HEADER_JAR.
    rest == "busybox/R.jar" -> ArtifactKind.R_JAR
    rest.startsWith("jarjar/") -> ArtifactKind.JARJAR_HEADER_JAR
    rest.startsWith("turbine-combined/") || rest.startsWith("turbine/") || rest.startsWith("kotlin_headers/") -> ArtifactKind.HEADER_JAR
    rest.startsWith("javac-header/") ||
      rest.startsWith("local-javac-header/") -> ArtifactKind.JAVAC_HEADER_JAR
    rest.startsWith("javac/") ||
      rest.startsWith("kotlin/") ||
      rest.startsWith("repackaged-jarjar/") -> ArtifactKind.LOCAL_CLASSES_JAR
    rest.startsWith("combined/") || rest.startsWith("withres/") || rest.startsWith("local-combined/") -> ArtifactKind.COMBINED_JAR
    // A jetifier `.aar` fails the `.jar` test here and falls through to AAR.
    rest.startsWith("jetifier/") && rest.endsWith(".jar") -> ArtifactKind.JETIFIED_JAR
    rest.endsWith(".aar") -> ArtifactKind.AAR
    rest.startsWith("aar/") && rest.endsWith(".jar") -> ArtifactKind.AAR_CLASSES_JAR
    // Stubs jars (`.from-text.jar`, `.stubs.jar`, `.stubs.*.jar`) are ranked with header jars.
    rest.endsWith(".from-text.jar") || (rest.endsWith(".jar") && (".stubs." in rest || rest.endsWith(".stubs.jar"))) ->
      ArtifactKind.HEADER_JAR
    // A genrule-made .jar under gen/.
    rest.startsWith("gen/") && rest.endsWith(".jar") -> ArtifactKind.GENRULE_JAR
    else -> ArtifactKind.OTHER
  }

  /** [rest] is the srcjar's path as in [OutputPath.rest]. */
  fun srcJarKind(rest: String, producerKind: ModuleKind?, producerType: String?): ArtifactKind = when {
    // Here `javac/` means annotation-processor output, since only srcjar paths reach this
    // function.
    rest.startsWith("gen/aidl/") -> ArtifactKind.AIDL_SRCJAR
    rest.startsWith("gen/proto/") -> ArtifactKind.PROTO_SRCJAR
    rest.startsWith("gen/sysprop/") -> ArtifactKind.SYSPROP_SRCJAR
    rest.startsWith("kapt/") -> ArtifactKind.KAPT_SRCJAR
    rest.startsWith("ksp/") -> ArtifactKind.KSP_SRCJAR
    // Annotation-processor output: javac/ and its turbine twin turbine-apt/.
    rest.startsWith("javac/") -> ArtifactKind.APT_SRCJAR
    rest.startsWith("turbine-apt/") -> ArtifactKind.APT_SRCJAR
    // The Soong-generated R class of an apk/android_library.
    rest == "gen/android/R.srcjar" -> ArtifactKind.R_SRCJAR
    rest.startsWith("everything/") || rest.startsWith("exportable/") || rest.startsWith("metalava/") ->
      ArtifactKind.STUBS_SRCJAR
    // The producer type is checked before the producer kind, so an aconfig library's srcjar never
    // becomes GENRULE_SRCJAR.
    producerType == "java_aconfig_library" -> ArtifactKind.ACONFIG_SRCJAR
    // A srcjar made by a source provider or genrule.
    producerKind == ModuleKind.SOURCE_PROVIDER || producerKind == ModuleKind.GENRULE_JAR -> ArtifactKind.GENRULE_SRCJAR
    else -> ArtifactKind.OTHER
  }

  /** Strips the `prebuilt_` prefix from a module directory name. */
  private fun stripPrebuilt(ruleName: String): String = ruleName.removePrefix("prebuilt_")
}
