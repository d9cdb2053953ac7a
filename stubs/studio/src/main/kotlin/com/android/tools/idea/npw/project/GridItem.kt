// Stand-in for the IDE's com.android.tools.idea.npw.project.GridItem: a cell of the new-project wizard's gallery.
package com.android.tools.idea.npw.project

import androidx.compose.runtime.Composable

interface GridItem {
  val title: String
  val description: String
  val isEnabled: Boolean
    get() = true

  @Composable
  fun Icon()
}
