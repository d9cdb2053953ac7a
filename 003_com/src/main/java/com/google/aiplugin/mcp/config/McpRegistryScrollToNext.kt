package com.google.aiplugin.mcp.config

import androidx.compose.foundation.lazy.LazyListState

/**
 * Scrolls the entry list to the following item.
 */
internal suspend fun scrollToNextItem(listState: LazyListState, nextIndex: Int) {
    // Targets nextIndex as given and suspends until the animation finishes.
    listState.animateScrollToItem(nextIndex)
}
