package com.google.aiplugin.mcp.config

import androidx.compose.foundation.lazy.LazyListState

/**
 * Scrolls the entry list one item upward.
 */
internal suspend fun scrollToPreviousItem(listState: LazyListState, currentIndex: Int) {
    // Targets one before currentIndex, so 3 scrolls to item 2.
    listState.animateScrollToItem((currentIndex - 1).coerceAtLeast(0))
}
