/*
 * Answers the compiler-error-context flag query by reading the StudioBotFlags instance on every
 * call, with no caching.
 */
package com.android.studio.ml

import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.gemini.StudioBotExternalFlags

class StudioBotExternalFlagsImpl: StudioBotExternalFlags {
  override fun isCompilerErrorContextEnabled(): Boolean {
    return StudioBotFlags.instance.isCompilerErrorContextEnabled()
  }
}
