package com.android.tools.idea.studiobot.compression

/**
 * When [ContextCompression] compresses a chat's context: when [automatic], once the prompt's tokens pass
 * [compressionTokenThresholdCount] (at most 80% of the model's limit) or [compressionTokenThresholdPercentage] percent
 * of the limit; it then keeps the newest [compressionPreserveThreshold] percent of the history and summarizes the rest
 * (by [customInstructions] when given).
 */
data class ContextCompressionSettings(
  val automatic: Boolean = true,
  val compressionTokenThresholdCount: Long = 100_000,
  val compressionTokenThresholdPercentage: Int = 75,
  val compressionPreserveThreshold: Int = 30,
  val customInstructions: String? = null,
)
