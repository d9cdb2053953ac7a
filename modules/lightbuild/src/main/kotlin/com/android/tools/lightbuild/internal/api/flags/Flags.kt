package com.android.tools.lightbuild.internal.api.flags

/** Process-wide switches of the build tool, read from system properties. */
object Flags {
  /** Skips validating build files against their schema (`lightbuild.skipSchemaValidation`). */
  var skipSchemaValidation: Boolean = System.getProperty("lightbuild.skipSchemaValidation").toBoolean()
}
