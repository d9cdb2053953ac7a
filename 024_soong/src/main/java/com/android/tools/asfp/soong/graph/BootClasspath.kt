package com.android.tools.asfp.soong.graph

/** The boot classpath libraries. */
object BootClasspath {
  private val EXACT = setOf(
    "framework", "ext", "core-all", "core-libart", "core-oj", "core-icu4j", "core-lambda-stubs",
    "framework-minus-apex", "framework-minus-apex-headers", "framework-res",
    "okhttp", "bouncycastle", "conscrypt", "ims-common", "telephony-common", "voip-common",
    "services", "framework-annotations-lib", "unsupportedappusage",
    "android.test.base", "android.test.mock", "android.test.runner",
    "kotlin-stdlib",
  )

  /**
   * Any name starting with one of these counts, so EXACT entries such as `core-oj` are matched
   * here too.
   */
  private val PREFIXES = listOf("framework-", "core-", "core.", "libcore_")

  /** True for a boot classpath library name, including its stubs views. */
  fun isBoot(name: String): Boolean =
    name in EXACT ||
      PREFIXES.any(name::startsWith) ||
      NameResolver.isSdkClosure(name) ||
      // `.stubs` and `.stubs.*` views, and `android_*stubs*` stub libraries.
      name.endsWith(".stubs") ||
      ".stubs." in name ||
      (name.startsWith("android_") && "stubs" in name)
}
