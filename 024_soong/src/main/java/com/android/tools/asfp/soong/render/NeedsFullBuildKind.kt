package com.android.tools.asfp.soong.render

/**
 * Why a module needs a full build; each constant names one blocking condition, described on the
 * constant itself.
 */
enum class NeedsFullBuildKind {
  /** Binary dependencies of the module are missing. */
  MISSING_BINARY_DEPS,

  /** Generated sources of the module are not built. */
  MISSING_GENERATED_SOURCES,

  /** Module exceeds the configured size ceiling. */
  MODULE_TOO_LARGE,

  /** kotlinc is not available in this tree. */
  KOTLINC_UNAVAILABLE,

  /** kotlinc itself died with a compiler-internal error. */
  COMPILER_INTERNAL_ERROR,

  /** The Compose compiler plugin jar is absent. */
  COMPOSE_PLUGIN_UNAVAILABLE,

  /** A compiler plugin the module needs is unavailable. */
  PLUGIN_UNAVAILABLE,

  /** A changed file references a new resource. */
  NEW_RESOURCE,

  /** The module ships jarjar rules. */
  JARJAR_RULES,
}
