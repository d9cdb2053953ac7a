package com.android.studio.ml.bot.testgeneration

/**
 * Scenarios grouped by key, plus malformed and valid counts.
 */
internal data class ParsedRawResponse(
  val testScenariosMap: Map<String, MutableList<Pair<String, String>>>,
  val misformattedResponseCount: Int,
  val validTestScenariosCount: Int,
)
