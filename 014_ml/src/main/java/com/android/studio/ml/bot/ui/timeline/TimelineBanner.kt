/*
 * Pairs a timeline banner's text with the actions offered alongside it.
 */
package com.android.studio.ml.bot.ui.timeline

import com.intellij.openapi.actionSystem.AnAction

data class TimelineBanner(val text: String, val actions: List<AnAction>)
