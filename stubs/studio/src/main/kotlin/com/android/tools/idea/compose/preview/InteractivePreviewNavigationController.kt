// Stand-in for the IDE's com.android.tools.idea.compose.preview.InteractivePreviewNavigationController: sends back
// navigation gestures to an interactive preview (a host part); this stand-in keeps the gesture's state and counts
// the tracked presses.
package com.android.tools.idea.compose.preview

class InteractivePreviewNavigationController {
  var activeEdge: BackNavigationEdge? = null
    private set
  var progress: Float = 0f
    private set
  var completedBackPresses = 0
    private set
  val trackedEvents = mutableListOf<String>()

  fun backPressStart(edge: BackNavigationEdge) {
    activeEdge = edge
    progress = 0f
  }

  fun backPressProgress(progress: Float, edge: BackNavigationEdge) {
    activeEdge = edge
    this.progress = progress
  }

  fun backPressCompleted() {
    completedBackPresses++
    activeEdge = null
    progress = 0f
  }

  fun trackNavigationBackPress() {
    trackedEvents += "back"
  }

  fun trackNavigationProgressPress() {
    trackedEvents += "progress"
  }

  fun trackEdgeDropdownPress() {
    trackedEvents += "edge"
  }
}
