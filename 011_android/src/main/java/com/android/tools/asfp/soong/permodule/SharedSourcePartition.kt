package com.android.tools.asfp.soong.permodule

import com.android.tools.asfp.soong.graph.Artifact
import com.android.tools.asfp.soong.graph.SourceSet
import java.nio.file.Path

/** All source-bearing items ([SourceSet.files] ∪ generated ∪ srcJars). */
internal fun SourceSet.items(): List<Path> = files + generatedFiles.map { it.path } + srcJars.map { it.path }

/** All source-bearing items of a module's [IdeSources]. */
internal fun IdeSources.items(): List<Path> = files + generatedFiles.map { it.path } + srcJars.map { it.path }
