// Stand-in for Jewel's scrollable containers: VerticallyScrollableContainer and HorizontallyScrollableContainer
// (content that scrolls, with a scrollbar), and VerticalScrollbar.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun VerticallyScrollableContainer(
  modifier: Modifier = Modifier,
  scrollState: ScrollState = rememberScrollState(),
  reverseLayout: Boolean = false,
  content: @Composable BoxScope.() -> Unit,
) {
  Box(modifier) {
    Box(Modifier.verticalScroll(scrollState, reverseScrolling = reverseLayout)) { content() }
    // The scrollbar is drawn over the content's end edge by Compose Foundation's VerticalScrollbar
    // in its default look, not in Jewel's scrollbar style.
    androidx.compose.foundation.VerticalScrollbar(
      rememberScrollbarAdapter(scrollState), Modifier.align(Alignment.CenterEnd).fillMaxHeight(), reverseLayout,
    )
  }
}

/** The form for a lazy list: [content] holds the list that [scrollState] scrolls. */
@Composable
fun VerticallyScrollableContainer(
  scrollState: LazyListState,
  modifier: Modifier = Modifier,
  scrollbarModifier: Modifier = Modifier,
  scrollbarInteractionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  content: @Composable BoxScope.() -> Unit,
) {
  Box(modifier) {
    content()
    androidx.compose.foundation.VerticalScrollbar(
      rememberScrollbarAdapter(scrollState), scrollbarModifier.align(Alignment.CenterEnd).fillMaxHeight(),
      interactionSource = scrollbarInteractionSource,
    )
  }
}

/** The lazy-list form laid out from the bottom when [reverseLayout] (a console's output); its scrollbar follows. */
@Composable
fun VerticallyScrollableContainer(
  scrollState: LazyListState,
  modifier: Modifier = Modifier,
  reverseLayout: Boolean,
  content: @Composable BoxScope.() -> Unit,
) {
  Box(modifier) {
    content()
    androidx.compose.foundation.VerticalScrollbar(
      rememberScrollbarAdapter(scrollState), Modifier.align(Alignment.CenterEnd).fillMaxHeight(), reverseLayout,
    )
  }
}

@Composable
fun HorizontallyScrollableContainer(
  modifier: Modifier = Modifier,
  scrollState: ScrollState = rememberScrollState(),
  content: @Composable BoxScope.() -> Unit,
) {
  Box(modifier) {
    Box(Modifier.horizontalScroll(scrollState)) { content() }
    androidx.compose.foundation.HorizontalScrollbar(
      rememberScrollbarAdapter(scrollState), Modifier.align(Alignment.BottomStart).fillMaxWidth(),
    )
  }
}

@Composable
fun VerticalScrollbar(adapter: ScrollbarAdapter, modifier: Modifier = Modifier) {
  androidx.compose.foundation.VerticalScrollbar(adapter, modifier)
}

@Composable
fun VerticalScrollbar(scrollState: ScrollState, modifier: Modifier = Modifier) {
  androidx.compose.foundation.VerticalScrollbar(rememberScrollbarAdapter(scrollState), modifier)
}
