package com.android.studio.ml.bot.parse

/** A topic recognized in an answer: [keywords] that link to [url]. */
data class Topic(
  val topic: String,
  val url: String,
  val keywords: List<String>,
  val caseSensitive: Boolean,
  val wholeWord: Boolean,
)
