package com.android.studio.ml.bot.verified

/**
 * Answers a query with a reply that is known to be right (one the user or the project has verified), in place of
 * asking the model. A null reply means that no verified answer exists and the query goes to the model.
 */
interface VerifiedResponseHandler {
  suspend fun getReply(query: String): String?
}
