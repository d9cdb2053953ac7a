package com.android.tools.lightbuild.internal.api

import java.io.File

/** A module of a build, as handed to the Gradle exporters. */
interface Project {
  val name: String
  val projectDir: File

  companion object {
    /** "1.8" gives 8, "17" gives 17; anything else is an error. */
    fun parseJvmTarget(value: String): Int {
      val v = value.trim().removePrefix("1.")
      return v.toIntOrNull() ?: throw IllegalArgumentException("Invalid JVM target '$value'")
    }
  }
}
