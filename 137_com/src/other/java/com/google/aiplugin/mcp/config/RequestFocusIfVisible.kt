/*
 * Requests focus for the given requester only when visible is true.
 */
package com.google.aiplugin.mcp.config

import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestFocusIfVisible(isVisible: Boolean, focusRequester: FocusRequester) {
    if (isVisible) {
        focusRequester.requestFocus()
    }
}
