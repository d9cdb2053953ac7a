package com.google.aiplugin.mcp.config

import androidx.compose.ui.focus.FocusRequester

/**
 * Requests focus on this element if it is visible.
 * Otherwise no-op.
 *
 * @param isVisible Whether the panel is currently being displayed to the user.
 * @param focusRequester The [FocusRequester] to invoke if visible.
 */
suspend fun requestFocusIfVisible(
    isVisible: Boolean,
    focusRequester: FocusRequester
) {
    // Focus is requested only while visible; a hidden panel leaves focus unchanged.
    if (isVisible) {
        focusRequester.requestFocus()
    }
}
