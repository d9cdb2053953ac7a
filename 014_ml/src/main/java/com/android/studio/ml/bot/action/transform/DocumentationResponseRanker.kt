package com.android.studio.ml.bot.action.transform

import com.android.tools.idea.studiobot.Content

/**
 * If multiple documentation responses were returned for the user prompt, determines which
 * is the best candidate to return to the user.
 */
object DocumentationResponseRanker {
  /**
   * Returns the best candidate
   * to be returned to the user.
   */
  fun List<Content.TextContent>.bestCandidate(): Content.TextContent? {
    // The first response wins. An empty list yields null.
    return firstOrNull()
  }
}
