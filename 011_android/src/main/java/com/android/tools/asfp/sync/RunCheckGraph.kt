package com.android.tools.asfp.sync

/**
 * Only delegates to checkGraph.
 */
private suspend fun DependencyBuildService.runCheckGraph() {
  checkGraph()
}
