package com.android.tools.asfp.soong.graph

/** What a jdeps output is. */
enum class ArtifactKind {
  /** A `turbine-combined/`, `turbine/` or `kotlin_headers/` header jar, or a stubs jar. */
  HEADER_JAR,

  /** A `jarjar/` jar. */
  JARJAR_HEADER_JAR,

  /** A `javac-header/` or `local-javac-header/` jar. */
  JAVAC_HEADER_JAR,

  /** A `javac/`, `kotlin/` or `repackaged-jarjar/` jar. */
  LOCAL_CLASSES_JAR,

  /** A `combined/`, `withres/` or `local-combined/` jar. */
  COMBINED_JAR,

  /** A `jetifier/` jar. */
  JETIFIED_JAR,

  /** An `aar/` jar. */
  AAR_CLASSES_JAR,

  /** An `.aar`. */
  AAR,

  /** `busybox/R.jar` */
  R_JAR,

  /**
   * Neither ArtifactClassifier function returns this kind.
   */
  PREBUILT_JAR,

  /** A `.jar` under `gen/`. */
  GENRULE_JAR,

  /**
   * These are the srcjars under `gen/aidl/`, `gen/proto/` and `gen/sysprop/`.
   */
  AIDL_SRCJAR,
  PROTO_SRCJAR,
  SYSPROP_SRCJAR,
  /** A `java_aconfig_library`'s srcjar. */
  ACONFIG_SRCJAR,

  /** A srcjar made by a source provider or genrule. */
  GENRULE_SRCJAR,
  /**
   * These are the srcjars under `kapt/` and `ksp/`.
   */
  KAPT_SRCJAR,
  KSP_SRCJAR,
  /** Annotation-processor output (`javac/`, `turbine-apt/`). */
  APT_SRCJAR,

  /** The Soong-generated R class of an apk/android_library (`gen/android/R.srcjar`). */
  R_SRCJAR,

  /** Stubs srcjars under `everything/`, `exportable/` or `metalava/`. */
  STUBS_SRCJAR,

  GENERATED_SOURCE,
  /**
   * This is the fallback of both ArtifactClassifier functions.
   */
  OTHER,
}
