// Stand-in for the IDE's com.android.tools.idea.compose.preview.BackNavigationEdge: the screen edge a predictive back
// gesture starts from.
package com.android.tools.idea.compose.preview

enum class BackNavigationEdge(val visibleName: String) {
  LEFT_EDGE("Left edge"),
  RIGHT_EDGE("Right edge"),
}
