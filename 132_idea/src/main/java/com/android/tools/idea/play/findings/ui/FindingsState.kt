/*
 * Holds the findings list's loading state, the selected finding and the package name, each with a
 * default.
 */
package com.android.tools.idea.play.findings.ui

import com.android.tools.idea.findings.model.AppFinding
import com.android.tools.idea.insights.LoadingState

data class FindingsState(
  val currentFindings: LoadingState<List<AppFinding>> = LoadingState.Loading,
  val selectedFinding: AppFinding? = null,
  val packageName: String? = null,
)
