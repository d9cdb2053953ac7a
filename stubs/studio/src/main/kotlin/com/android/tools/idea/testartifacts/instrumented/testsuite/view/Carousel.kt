// Stand-in for the IDE's Carousel: pages shown one after another in a horizontal list.
package com.android.tools.idea.testartifacts.instrumented.testsuite.view

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun Carousel(modifier: Modifier = Modifier, itemCount: Int, state: LazyListState, content: @Composable (Int) -> Unit) {
  LazyRow(modifier = modifier, state = state) { items(itemCount) { content(it) } }
}
