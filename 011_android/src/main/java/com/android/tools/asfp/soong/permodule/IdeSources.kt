package com.android.tools.asfp.soong.permodule

import com.android.tools.asfp.soong.graph.Artifact

import java.nio.file.Path

/**
 * The sources of one module: files read in place, generated files and source jars. Use [isEmpty]
 * to tell whether it contributes anything.
 */
data class IdeSources(
  /** Files and directories read in place. */
  val files: List<Path> = emptyList(),
  /** Generated single files. */
  val generatedFiles: List<Artifact> = emptyList(),
  /** Source jars. */
  val srcJars: List<Artifact> = emptyList(),
) {

  /** True when this source set contributes nothing. */
  val isEmpty: Boolean
    get() = files.isEmpty() && generatedFiles.isEmpty() && srcJars.isEmpty()
}
