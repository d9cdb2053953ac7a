package com.android.studio.ml.designer.compose.preview

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project

/** Writes `@Preview` functions for Composables, e.g. through an agent. */
interface ComposePreviewGenerator {
  /** Whether previews can be generated now in [project]. */
  fun canGeneratePreviews(project: Project): Boolean

  /** Generates a preview for each of [targetComposables], in the file of [dataContext]. */
  fun generatePreviews(dataContext: DataContext, targetComposables: List<TargetComposable>)
}
