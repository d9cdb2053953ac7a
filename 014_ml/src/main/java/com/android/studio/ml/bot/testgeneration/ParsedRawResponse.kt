package com.android.studio.ml.bot.testgeneration

/**
 * Scenarios grouped by key, plus malformed and valid counts; pair elements may be null.
 */
internal data class ParsedRawResponse(
  val testScenariosMap: Map<String, List<Pair<String?, String?>>>,
  val misformattedResponseCount: Int,
  val validTestScenariosCount: Int,
)
