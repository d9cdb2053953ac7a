package org.melrator.android.cli.config

import java.io.File

/** What the wrapper reads from `project.lightbuild.yaml`: the project's root and its Lightbuild version. */
data class LumeConfig(
  val projectRoot: File,
  val lumeVersion: String,
)
